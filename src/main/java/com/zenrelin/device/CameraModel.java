/*
 * Derives a camera model from its uid and hardware type name, and answers which models support
 * intercom and PTZ.
 */
package com.zenrelin.device;

public enum CameraModel
{
    UNKW                (0),
    DWS                 (1),
    DWH                 (2),
    WAPP                (3),
    GMAPP               (4),
    GMPT                (5),
    GMAPP2              (6),
    GMPT2               (7),
    GMAPP3              (8),
    GMPT3               (9),
    GMAPP4              (10),
    GMAPP5              (11);

    /**
     * The numeric code is accepted but not stored.
     */
    CameraModel(long code)
    {
    }

    public static CameraModel parse(String uuid, String typeName)
    {
        // An empty type name gives UNKW even when the uid would match; a null one throws
        // NullPointerException.
        if(typeName.length() == 0)
            return UNKW;

        // A uid starting with AS gives DWS for any non-empty type name, e.g. uid AS1 with type
        // GMPT.
        if( typeName.startsWith("DWS") ||
            typeName.startsWith("DWH3") ||
            uuid.startsWith("AS"))
            return DWS;

        if (typeName.startsWith("DWH5"))
            return DWH;

        if (typeName.startsWith("WAPP"))
            return WAPP;

        // Longer prefixes are tested before shorter ones: GMAPP3X must meet the GMAPP3 test before
        // the plain GMAPP test would claim it, and GMPT2 likewise comes before GMPT.
        if (typeName.startsWith("GMAPP3"))
            return GMAPP3;

        if (typeName.startsWith("GMAPP2"))
            return GMAPP2;

        if (typeName.startsWith("GMAPP5"))
            return GMAPP5;

        if (typeName.startsWith("GMAPP4"))
            return GMAPP4;

        if (typeName.startsWith("GMAPP") )
            return GMAPP;

        if(typeName.startsWith("GMPT2"))
            return GMPT2;

        if(typeName.startsWith("GMPT3"))
            return GMPT3;

        if(typeName.startsWith("GMPT"))
            return GMPT;

        return UNKW;
    }

    public static boolean supportsIntercom(CameraModel model)
    {
        return  GMPT == model ||
                GMPT2 == model ||
                GMPT3 == model;
    }

    public static boolean supportsPtz(CameraModel model)
    {
        return  GMAPP3 == model ||
                GMAPP2 == model ||
                GMAPP5 == model ||
                GMPT2 == model ||
                GMPT3 == model;
    }
}
