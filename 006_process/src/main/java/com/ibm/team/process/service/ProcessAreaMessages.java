package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.service.ProcessServicePlugin;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * String services which use resource bundles and take into account that strings can be either
 * defined at client or server depending on the context in which they are required.
 */

public class ProcessAreaMessages
{
	private static final String BUNDLE_NAME = "com.ibm.team.process.service.messages"; //$NON-NLS-1$

	/**
	 * Lookup order is the project area's locale bundle through the caller's class loader, then the
	 * server default locale. A repository failure is logged and falls through to the default.
	 */
	public static String getString(Object clazz, String bundleName, String key, IProcessAreaHandle processAreaHandle, IRepositoryItemService itemService)
	{
		String value = null;
		ClassLoader classLoader = getClassLoader(clazz);
		try
		{
			IProjectArea projectArea = getProjectArea(processAreaHandle, itemService);
			if (projectArea != null)
			{
				// getLocale is only reached through the cast to ProjectArea.
				String localeString = ((ProjectArea) projectArea).getLocale();
				if (localeString != null)
				{
					Locale locale = getLocaleFromString(localeString);
					try
					{
						ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
						value = resourceBundle.getString(key);
						// A missing key or bundle for that locale drops through to the server
						// default lookup.
						return value;
					}
					catch (MissingResourceException e)
					{
						// this resource bundle from the calling bundle path is not supporting this language
						// try now on the server context
					}
				}
			}
		}
		catch (TeamRepositoryException x)
		{
			// The error text comes from this class's own bundle and loader, not the caller's.
			ClassLoader loader = new ProcessAreaMessages().getClass().getClassLoader();
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", getServerString(BUNDLE_NAME, loader, "ProcessAreaMessages.0"), x)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		value = getServerString(bundleName, classLoader, key);
		return value;
	}

	private static String getServerString(String bundleName, ClassLoader classLoader, String key)
	{
		String value;
		// getBundle sits outside the try, so a bundle that cannot be found at all still throws
		// MissingResourceException.
		ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader);
		try
		{
			value = resourceBundle.getString(key);
		}
		catch (MissingResourceException e1)
		{
			value = '!' + key + '!';
		}
		return value;
	}

	/**
	 * Converts a locale string to an Locale object
	 * 
	 * @param localeString
	 *            a string corresponding to a Locale (format example en_US)
	 * @return a Locale object created from the specified string
	 */
	private static Locale getLocaleFromString(String localeString)
	{
		String language = null;
		String country = null;
		String variant = null;

		// The limit of 3 keeps any further underscores in the variant, e.g. "en_US_A_B" gives en,
		// US, A_B.
		String[] splits = localeString.split("_", 3); //$NON-NLS-1$

		if (splits.length < 3)
		{
			variant = ""; //$NON-NLS-1$
		}
		else
		{
			variant = splits[2];
		}

		if (splits.length < 2)
		{
			country = ""; //$NON-NLS-1$
		}
		else
		{
			country = splits[1];
		}
		
		language = splits[0];

		Locale locale = new Locale(language, country, variant);

		return locale;
	}

	// this method retrieves a classLoader from the specified object if it's a class
	// or from the class of the object if not
	private static ClassLoader getClassLoader(Object object)
	{
		// Accepts either a Class or any instance; a null object throws NullPointerException.
		Class<?> clazz = object.getClass();
		if (object instanceof Class<?>)
			clazz = (Class<?>) object;
		ClassLoader classLoader = clazz.getClassLoader();
		return classLoader;
	}

	private static IProjectArea getProjectArea(IProcessAreaHandle processAreaHandle, IRepositoryItemService itemService) throws TeamRepositoryException
	{
		// An already-resolved project area is returned without a fetch.
		if (processAreaHandle instanceof IProjectArea)
			return (IProjectArea) processAreaHandle;

		IProjectAreaHandle projectAreaHandle;
		if (processAreaHandle instanceof IProjectAreaHandle)
			projectAreaHandle = (IProjectAreaHandle) processAreaHandle;
		else
		{
			ITeamArea teamArea;
			if (processAreaHandle instanceof ITeamArea)
				teamArea = (ITeamArea) processAreaHandle;
			else
				teamArea = (ITeamArea) itemService.fetchItem(processAreaHandle, new String[] { ProcessCommon.getPropertyName(ITeamArea.class, "projectArea") }); //$NON-NLS-1$
			projectAreaHandle = teamArea.getProjectArea();
		}

		// A null project area handle yields null, so the caller uses the server default locale.
		if (projectAreaHandle != null)
			return (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);

		return (IProjectArea) null;
	}

}
