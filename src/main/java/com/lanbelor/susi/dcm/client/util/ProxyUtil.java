package com.lanbelor.susi.dcm.client.util;

import java.lang.reflect.Field;

import org.dcm4che.dict.Status;
import org.dcm4che.dict.UIDs;

public class ProxyUtil
{

	/**
	 * Searches for the ID that belongs to the given UID.
	 * 
	 * @return The Id of the given UID. Throws an
	 *         {@link IllegalArgumentException} if the UID is not known.
	 */
	public static String nameForUID(String uid)
	{

		try
		{
			for (Field field : UIDs.class.getFields())
			{

				String fieldValue = (String) field.get(null);
				if (fieldValue != null && fieldValue.equals(uid))
				{

					return field.getName();
				}
			}
			throw new IllegalArgumentException("Unkown UID: " + uid);
		}
		catch (IllegalAccessException e)
		{
			// Reading public static fields should not be refused; the exception is turned into an
			// Error rather than declared.
			throw new Error(e);
		}
	}

	/**
	 * Searches for the name that belongs to the given status.
	 * 
	 * @return The name of the given status. Throws an
	 *         {@link IllegalArgumentException} if the status is not known.
	 */
	public static String nameForStatus(int status)
	{

		try
		{
			for (Field field : Status.class.getFields())
			{

				// Unboxing assumes every public field of Status holds an int.
				int fieldValue = (Integer) field.get(null);
				if (fieldValue == status)
				{

					return field.getName();
				}
			}
			throw new IllegalArgumentException("Unkown Status: " + status);
		}
		catch (IllegalAccessException e)
		{
			throw new Error(e);
		}
	}

}
