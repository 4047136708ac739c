/*
 * Sends DICOM C-STORE requests over the association and endpoint held in inherited BaseScu state
 * (dcme, actAssoc, the factories). doStore sends a whole in-memory dataset. doStreamedStore writes
 * the header elements already parsed into a dataset, copies the pixel data from the parser's input
 * stream in buffer-sized chunks, then sends the remaining elements. Both paths look up an accepted
 * presentation context, build a C-STORE-RQ with the association's next message ID, block until the
 * response arrives and return its status through dimseStatus. The static helpers keep one StoreScu
 * per called/calling pair in an association property and close all of them together.
 */
package com.lanbelor.susi.dcm.client;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resource.dcm.PresentationContext;
import com.lanbelor.susi.dcm.client.util.STLContentDcmDataset;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VR;
import org.dcm4che.net.Association;
import org.dcm4che.net.DataSource;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class StoreScu extends BaseScu
{
    
    public StoreScu(String affectedSOPClass, List<PresentationContext> presContexts, STL stl)
    {
        super(affectedSOPClass, presContexts, stl);
    }

    /**
     * Throws before sending when dcme is null. Otherwise it blocks until the response Dimse
     * arrives and returns the int status that dimseStatus derives from it.
     */
    public int doStore(Dataset requestDataset, String affectedSOPInstanceUID) throws InterruptedException, IOException, Exception
    {
        if (dcme == null)
        {
            throw new Exception("aeData is null - open not called ?");
        }

        stl.trace("StoreScu doStore to: " + dcme.buildCfgHierarchyInfo()+" for affectedSOPInstanceUID: "+affectedSOPInstanceUID);

        stl.addContent(STLLevel.TRACE, new STLContentDcmDataset(requestDataset, "request Dataset"));
        FutureRSP rsp = actAssoc.invoke(makeStoreRQ(requestDataset, affectedSOPInstanceUID));
        // get() waits for the peer's response to this message, which is where InterruptedException
        // can come from.
        Dimse dimse = rsp.get();
        return dimseStatus(dimse, stl);
    }

    /**
     * The presentation context is chosen by the dataset's SOPClassUID, while the command carries
     * the affectedSOPClass field. checkAcceptedPCs runs first, so the message ID is only taken
     * once a context has been found.
     */
    private Dimse makeStoreRQ(Dataset ds, String affectedSOPInstanceUID) throws Exception 
    {
        Association ass = actAssoc.getAssociation();
        PresContext presCtx = checkAcceptedPCs(ass, ds.getString(Tags.SOPClassUID));
        Command cmd = dicomObjFac.newCommand();
        // msgId and pcId are inherited fields, so after the call they hold the values of the most
        // recent request built.
        msgId = ass.nextMsgID();
        // The last argument is the DICOM priority, and 0 is MEDIUM.
        cmd.initCStoreRQ(msgId,  affectedSOPClass, affectedSOPInstanceUID, 0);
        pcId = presCtx.pcid();
        return assocFac.newDimse(pcId, cmd, ds);
    }
    
    /**
     * The STL Logging is heavy at TRACE Level!
     *
     * @return return Code of the Assoc. STACK
     */
    public int doStreamedStore(final DcmParser parser, final Dataset ds, String affectedSOPInstanceUID, final int bufferSize) throws Exception
    {
        if (dcme == null)
        {
            throw new Exception("aeData is null - open not called ?");
        }
        // Here the SOP class comes from the dataset and is used for both the context lookup and
        // the command.
        String sopClass = ds.getString(Tags.SOPClassUID);
        stl.trace("StoreScu doStreamedStore to: " + dcme.buildCfgHierarchyInfo()+" for affectedSOPInstanceUID: "+ affectedSOPInstanceUID+" with SOPClass :"+sopClass);
        stl.addContent(STLLevel.TRACE, new STLContentDcmDataset(ds, "request Dataset"));
        Association ass = actAssoc.getAssociation();
        PresContext presCtx = checkAcceptedPCs(ass, sopClass);
        Command storeRqCmd = getDicomObjectFac().newCommand();
        storeRqCmd.initCStoreRQ(ass.nextMsgID(), sopClass, affectedSOPInstanceUID, 0);
        // The association calls writeTo when it sends the data part of this DIMSE, passing the
        // negotiated transfer syntax UID. The parser must still be positioned where parsing of ds
        // stopped, either at the PixelData header or past the end of the dataset.
        Dimse dim = getAssocFac().newDimse(presCtx.pcid(), storeRqCmd, new DataSource()
        {
            @Override
            public void writeTo(OutputStream out, String tsx) throws IOException
            {
                stl.trace("StoreScu doStreamedStore - start writeTo");
                DcmDecodeParam decParam = parser.getDcmDecodeParam();
                DcmEncodeParam encParam = DcmEncodeParam.valueOf(tsx);
                // Clearing the file meta information keeps writeFile from writing it ahead of the
                // elements in the DIMSE data stream.
                ds.setFileMetaInfo(null);
                ds.writeFile(out, encParam);
                stl.trace("StoreScu doStreamedStore - writeHeader done");
                // When parsing did not stop at PixelData, the dataset written above is the whole
                // object.
                if (parser.getReadTag() != Tags.PixelData)
                {
                    stl.trace("StoreScu doStreamedStore - no PixelData received - we are done");
                    return;
                }
                int len = parser.getReadLength();
                InputStream in = parser.getInputStream();
                byte[] buffer = new byte[bufferSize];
                stl.trace("StoreScu doStreamedStore - continue with PixelData of length :"+len);
                if (encParam.encapsulated)
                {
                    // Encapsulated output needs pixel data of undefined length (-1), so it is
                    // written as OB followed by items and closed by a sequence delimiter.
                    ds.writeHeader(out, encParam, Tags.PixelData, VR.OB, -1);
                    if (decParam.encapsulated)
                    {
                        // The loop reads the next header on each pass and ends at the first tag
                        // that is not an Item. For example, an offset table and two fragments copy
                        // three items, then the source's delimiter ends the loop.
                        for (parser.parseHeader(); parser.getReadTag() == Tags.Item; parser.parseHeader())
                        {
                            len = parser.getReadLength();
                            ds.writeHeader(out, encParam, Tags.Item, 0, len);
                            copyMulti(in, out, len, buffer);                            
                        }                        
                    }
                    // A new delimiter is written because the source's delimiter was consumed by
                    // the loop and not copied.
                    ds.writeHeader(out, encParam, Tags.SeqDelimitationItem, 0, 0);
                } 
                else
                {
                    // For native output, the source VR and length are reused and exactly len bytes
                    // are copied unchanged.
                    ds.writeHeader(out, encParam, Tags.PixelData, parser.getReadVR(),  len);
                    copyMulti(in, out, len, buffer);                    
                }
                // Parses the elements after the streamed pixel data in the source's syntax. Only the
                // subset starting at PixelData is written, so elements already sent by writeFile are
                // not repeated.
                parser.parseDataset(decParam, -1);
                Dataset dsSubSet = ds.subSet(Tags.PixelData, -1);
                dsSubSet.writeDataset(out, encParam);
                stl.trace("PixelData finsihed");                
            }
        });
        // writeTo runs inside the send, so parser errors surface from here or from the response
        // wait.
        FutureRSP fRsp = actAssoc.invoke(dim);
        return dimseStatus(fRsp.get(), stl);
    }

    /**
     * Copies exactly totLen bytes, reading at most buffer.length bytes at a time; short reads just
     * repeat the loop. With totLen 10000 and a 4096-byte buffer, full reads give 4096, 4096 and
     * 1808. A stream that ends early raises EOFException, and a totLen of 0 or less copies
     * nothing.
     */
    private void copyMulti(InputStream in, OutputStream out, int totLen, byte[] buffer) throws IOException
    {
        int len;
        for (int toRead = totLen; toRead > 0; toRead -= len)
        {
            len = in.read(buffer, 0, Math.min(toRead, buffer.length));
            if (len == -1)
            {
                throw new EOFException();
            }
            out.write(buffer, 0, len);
        }
    }

    /**
     * Get or create a new StoreScu with the given affectedSOPClass 
     */
    public static StoreScu scuForAssoc(Association assoc, String called, String calling, String affectedSOPClass, List<PresentationContext> presContexts, STL stl) throws SException
    {
        // The map lives on the association, so cached SCUs last as long as that association does;
        // it is created on first use.
        Map<String, StoreScu> map = (Map<String, StoreScu>) assoc.getProperty("scu_map");
        if (map == null)
        {
            map = new HashMap<String, StoreScu>();
            assoc.putProperty("scu_map", map);
            stl.debug("created new scu_map: "+map.hashCode());
        }
        // The key joins the two AE titles, for example "A" and "B" give "A_B". A cached instance
        // is returned as is, and the affectedSOPClass, presContexts and stl of later calls are not
        // applied to it.
        StoreScu scu = map.get(called+"_"+calling);
        if (scu == null)
        {
            scu = new StoreScu(affectedSOPClass, presContexts, stl);
            stl.info("created NEW StoreScu: "+scu.hashCode()+" for "+called+"_"+calling);
            map.put(called+"_"+calling, scu);
        }
        else
        {
            stl.debug("found CACHED StoreScu :"+scu.hashCode()+" for "+called+"_"+calling);
        }
        return scu;
    }
    
    /**
     * Close the Assoc for all open scu (dcmServer)
     */
    public static void closeScuForAssoc(Association assoc,  STL stl)
    {
        if (stl == null)
        {
            stl = new STLSysOut();
        }
        stl.trace("closeScuForAssoc called");
        Map<String, StoreScu> map = (Map<String, StoreScu>) assoc.getProperty("scu_map");
        if (map != null)
        {
            stl.trace("closeScuForAssoc FOUND scu map size :"+map.size());
            for (Map.Entry<String, StoreScu> e : map.entrySet())
            {
                stl.debug("closeScuForAssoc close Assoc for SCU "+e.getKey()+"/hash:"+e.getValue().hashCode());
                e.getValue().closeAssoc();
            }
        }
        else
        {
            stl.trace("closeScuForAssoc NO scu map found");
        }
    }
}
