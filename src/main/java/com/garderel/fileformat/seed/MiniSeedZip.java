/*
 * Writes one SiteDataSet as a zip holding a miniSEED entry, a StationXML entry and, when it
 * produces any bytes, a trigger entry, all named from the same base filename.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.fileformat.xml.TriggerXml;
import com.garderel.wave.SiteDataSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MiniSeedZip extends MiniSeed 
{
  public MiniSeedZip()
  {
    super();
    fFormatName = "miniseedzip";
    fExtension = "ms.zip";
    _doReadMetaFile = true;
  }
  
  @Override
  public void write(SiteDataSet sds, OutputStream os) throws IOException
  {
    // If either argument is null, the method returns without writing anything.
    if (sds != null && os != null)
    {
      // Closing the ZipOutputStream, here or through try-with-resources, also closes os.
      try(ZipOutputStream zos = new ZipOutputStream(os))
      {
        String baseFilename = WaveFormat.getSRCFilename(sds);

        // 1. Write the Seed file
        fSeedChannels.clear();
        // Follows the same steps as MiniSeed.write, except that the DataHeader sequence count is
        // not reset here.
        add(sds);
        byte[] mseed = fSeedChannels.write();
        String msFilename = baseFilename + ".ms";
        ZipEntry msEntry = new ZipEntry(msFilename);
        zos.putNextEntry(msEntry);
        zos.write(mseed);
        zos.closeEntry();
        
        // 2. Write the stationXml file
        StationXml stnXml = new StationXml();
        stnXml.setSiteDataset(sds);
        String xmlStr = stnXml.write();
        byte[] xml  = xmlStr.getBytes(Charset.forName("UTF-8"));
        String xmlFilename = baseFilename + ".xml";
        ZipEntry xmlEntry = new ZipEntry(xmlFilename);
        zos.putNextEntry(xmlEntry);
        zos.write(xml);
        zos.closeEntry();

        // 3. Write the trigger file
        TriggerXml trigXml = new TriggerXml();
        byte[] trigbytes;
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
          trigXml.write(sds, baos);
          trigbytes = baos.toByteArray();
        }
        // The trigger entry is added only when TriggerXml wrote at least one byte.
        if (trigbytes.length > 0)
        {
          String trigFilename = baseFilename + "." + trigXml.getExtension();
          ZipEntry trigEntry = new ZipEntry(trigFilename);
          zos.putNextEntry(trigEntry);
          zos.write(trigbytes);
          zos.closeEntry();
        }
        
        // 4. close up the zip file
        zos.flush();
        zos.close();
      }
    }
  }
}
