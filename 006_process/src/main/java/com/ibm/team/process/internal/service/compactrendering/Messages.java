/*
 * Looks up message strings in a resource bundle through ClientMessages, falling back to a marked
 * key when the bundle has no entry.
 */
package com.ibm.team.process.internal.service.compactrendering;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.compactrendering.messages"; //$NON-NLS-1$
    private static final Messages SELF = new Messages();
    
    private Messages()
    {
        // prevent instantiation
    }
    
    public static String getClientString(String key)
    {
        try
        {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        }
        catch( MissingResourceException e )
        {
            // A missing key comes back as "!key!", for example
            // "!AbstractProcessAreaCompactRendering_3!", so the gap shows in the rendered HTML
            // instead of throwing.
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }
}
