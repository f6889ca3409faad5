package com.dravaVan.application;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each firmware image's seikoVer, as lowercase hex with no leading zeros (0x0102 becomes
 * "102"), to its OADImage entry.
 */
public class FirmwareDictionary
{
    private Map<String,OADImage> fwCompatibilityTable;
    public FirmwareDictionary(Context context)
    {
        final OADImage iSet0102FwEntry = new OADImage(context);
        iSet0102FwEntry.initTableEntry((short) 0x0102, (short) 0x0106, (short) 0x0101, "iSet-CC0102.bin");
        final OADImage iSet0207FwEntry = new OADImage(context);
        iSet0207FwEntry.initTableEntry((short) 0x0207, (short) 0x0207, (short) 0x0101, "iSet-CC0207.bin");
        final OADImage iSet0302FwEntry = new OADImage(context);
        iSet0302FwEntry.initTableEntry((short) 0x0302, (short) 0x0302, (short) 0x0101, "iSet-CC0302.bin");

        fwCompatibilityTable = new HashMap<>();
        fwCompatibilityTable.put(Integer.toHexString(iSet0102FwEntry.seikoVer & 0xFFFF), iSet0102FwEntry);
        fwCompatibilityTable.put(Integer.toHexString(iSet0207FwEntry.seikoVer & 0xFFFF), iSet0207FwEntry);
        fwCompatibilityTable.put(Integer.toHexString(iSet0302FwEntry.seikoVer & 0xFFFF), iSet0302FwEntry);
    }

    /**
     * Returns the entry with the smallest seikoVer at or above the one asked for. For 0x0200 that
     * is the 0x0207 entry. If none qualifies, closestVer stays Short.MAX_VALUE, its key "7fff" is
     * absent, and null is returned.
     */
    public OADImage findFirmwareCompatibleEntry(short seikoVer)
    {
        // Smallest known firmware version that is not below the requested one
        short closestVer = Short.MAX_VALUE;
        for(OADImage oadImg : fwCompatibilityTable.values() )
        {
            if(seikoVer <= oadImg.seikoVer && oadImg.seikoVer < closestVer)
            {
                closestVer = oadImg.seikoVer;
            }
        }
        return fwCompatibilityTable.get(Integer.toHexString(0xffff & closestVer));
    }
}
