package com.matrixone.search.index.file.converter;

public class OctreeConverter {

    // last octree status of a rep : OK, NoStatus, or the JSON of the last convert error (e, sz, fmt, fn, wms)
    public static final String PROCESSING_STATUS_OCTREE_LASTERROR_META = "processingstatusoctreelasterror";
    // last convert error code of a rep, -1 when there is none
    public static final String PROCESSING_STATUS_ERRORCODE_META = "processingstatuserrorcode";
}
