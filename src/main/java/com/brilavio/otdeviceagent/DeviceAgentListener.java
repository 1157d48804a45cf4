package com.brilavio.otdeviceagent;

/**
 * Base interface for receiving callbacks from the device agent.
 */
public interface DeviceAgentListener
{
    /**
     * Reports the progress of the processing.
     */
    void notifyStatus(final String targetName, final String address,
                      final int stateCounter, final int phaseCount);

    /**
     * @param completed Processing result. <code>true</code> if the
     *    processing completed successfully, <code>false</code> otherwise.
     */
    void processingCompleted(final boolean completed);

    /**
     * The secure element is invalid.
     *
     * @param text description of the error.
     */
    void invalidSEException(String text);

    /**
     * An exception occurred during the execution of a script.
     *
     * @param text description of the error.
     */
    void scriptException(String text);

    /**
     * Sending data over the network failed.
     */
    void networkSendException(String address, int port, int websocketSessionId);

    /**
     * The secure element is not eligible for an update.
     */
    void secureElementNotForUpdate();

    /**
     * An exception occurred in the exchange protocol.
     *
     * @param text description of the error.
     */
    void protocolException(String text);

    /**
     * Authentication failed.
     */
    void authenticationException();

    /**
     * Another device agent exception occurred.
     *
     * @param text description of the error.
     */
    void otherDeviceAgentException(String text);

    /**
     * An internal exception occurred.
     *
     * @param text description of the error.
     */
    void internalException(String text);

    /**
     * An unknown exception occurred.
     *
     * @param text description of the error.
     */
    void unknownException(String text);

    /**
     * The wallet has not been recognized.
     */
    void unknownWalletException();

    /**
     * Initialization has completed.
     */
    void initializationCompleted();

    /**
     * The processing is waiting.
     */
    void processingWaiting();

}
