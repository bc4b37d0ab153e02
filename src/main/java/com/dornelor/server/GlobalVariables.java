package com.dornelor.server;

import com.selsatia.model.ContentUnitModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the whole process.
 */
public class GlobalVariables {

    /**
     * Units from the last punits answer, keyed by unit id.
     */
    public static Map<String, ContentUnitModel> pUnitsCache = new HashMap<String, ContentUnitModel>();
}
