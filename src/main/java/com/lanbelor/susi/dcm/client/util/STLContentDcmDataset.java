/*
 * Wraps a dcm4che Dataset as log content so it can be attached to STL logs. write renders the
 * dataset as a text dump with fixed parameters, read is not supported and returns null, and
 * getType reports the Dicom type.
 */
package com.lanbelor.susi.dcm.client.util;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentDescriptions;
import com.lanbelor.translog.log.obj.STLContentTypes;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che.data.Dataset;

/**
 * Dicom Dataset implementation of STLContent - can be instantiated with a
 * dcm4che Dataset
 */
public class STLContentDcmDataset extends STLContent<Dataset>
{

	public STLContentDcmDataset(Dataset content, String description)
	{

		super(content, description);
	}

	public STLContentDcmDataset(Dataset content, STLContentDescriptions key)
	{

		super(content, key.name());
	}

	/**
	 * A null dataset yields an empty array. A dump failure is logged and its message is returned
	 * as the content instead of being thrown.
	 */
	@Override
	public byte[] write(STL stl)
	{


		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			if (content != null)
			{
				content.dumpDataset(bos, dumpParam);
			}
		}
		catch (Exception e)
		{
			stl.error("unable to create dataset content", e);			
			return ("unable to create dataset content :"+e.getMessage()).getBytes();
		}
		return bos.toByteArray();
	}

	@Override
	public Dataset read(byte[] bytes)
	{

		// We do not support reading
		return null;
	}

	@Override
	public String getType()
	{

		return STLContentTypes.Dicom.name();
	}

	/**
	 * Shared by every instance and passed unchanged to each dumpDataset call.
	 */
	private final static Map<String, String> dumpParam = new HashMap<>();
	static {

		dumpParam.put("maxlen", "600");
		dumpParam.put("vallen", "512");
		dumpParam.put("prefix", "");
	}

}
