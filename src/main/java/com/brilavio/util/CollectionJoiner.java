package com.brilavio.util;

import java.util.Collection;

/**
 * Utility class to concatenate collection elements with a given separator string.
 */
public final class CollectionJoiner
{
    /**
     * Creates a string with each element of a collection separated by the given separator.
     * In case the collection is empty, an empty string will be returned.
     * 
     * @param collection the collection to be joined
     * @param separator the separator
     * @return A concatenated string with each element separated by the given separator.
     */
    public static String join(final Collection collection, final String separator)
    {
        final StringBuilder builder = new StringBuilder(128);

        for (final Object element : collection)
        {
            // A separator follows every element, and a null element is appended as "null".
            builder.append(element).append(separator);
        }
        // Trim only when something was appended, so an empty collection returns "". E.g. [a, b]
        // with ", " builds "a, b, ", then "a, b".
        if (collection.size() > 0)
        {
            // Remove the last separator from the buffer
            builder.delete(builder.length() - separator.length(), builder.length());
        }

        return builder.toString();
    }

}
