/*
 * Converts each path's action-to-condition map, taken from the Utility passed to the constructor,
 * into per-path maps of serialized condition objects. genPath2ActionObj walks every path and
 * action and hands each condition to parseCondition. That method rewrites the condition through a
 * fixed chain of Utility calls, which share a type list and a field list, and returns the
 * condition text with both lists. createWriteObj then turns each of those results into a JSON-like
 * string. The output map is keyed by the path after two Utility path rewrites.
 */
package oracle.dbtools.cel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.dbtools.plugin.api.logging.Log;

public class CelActionObjGen {
    /**
     * Holds the same map object as util.path2Action2Condition, not a copy, so its contents are
     * whatever util holds when genPath2ActionObj runs.
     */
    private final HashMap<String, HashMap<String, String>> path2Action2Condition;
    private final HashMap<String, ArrayList<Object>> usrFuncDict;
    private final Utility util;
    private final Log logger;
    
    public CelActionObjGen(Utility util, Log logger) {
        this.util = util;
        this.path2Action2Condition = util.path2Action2Condition;
        this.usrFuncDict = util.usrFuncDict;
        this.logger = logger;
    }

    /**
     * Uses the logger argument rather than the field. If two source paths rewrite to the same key,
     * the later put replaces the earlier one, and which is later follows HashMap iteration order.
     */
    public HashMap<String, HashMap<String, String>> genPath2ActionObj(Log logger) throws SQLException {
        HashMap<String, HashMap<String, String>> path2ActionObj = new HashMap<>();
        for(String path: this.path2Action2Condition.keySet()) {
            HashMap<String, String> action2Condition = this.path2Action2Condition.get(path);
            HashMap<String, Object> writeObjTmp = new HashMap<>();
            HashMap<String, String> writeObj = new HashMap<>();
            for(String action: action2Condition.keySet()) {
                String condition = action2Condition.get(action);
                // Conditions are parsed against the original path, because the path is only
                // rewritten after this inner loop finishes.
                Object parsedCond = parseCondition(condition, path, logger);
                // An action such as "read" is stored under "read_baas"; createWriteObj keeps these
                // keys unchanged.
                writeObjTmp.put(action + "_baas", parsedCond);
            }
            // modify path
            path = util.modifyPathWhenWildCardShow(path);
            // Reassigning the loop variable changes only the output key; iteration still follows
            // the keySet of path2Action2Condition.
            path = util.modifyPathWhenWildCardShow_2(path);
            writeObj = createWriteObj(writeObjTmp);
            path2ActionObj.put(path, writeObj);
        }
        return path2ActionObj;
    }
    
    // not in use
    private ArrayList<Integer> findAllMatchedIndexes(String input, String target) {
        ArrayList<Integer> ret_list = new ArrayList<>();
        int index = input.indexOf(target);
        while (index != -1) {
            ret_list.add(index);
            // Searching again from index + 1, not index + target length, lets overlapping matches
            // count: "aaa" with target "aa" gives [0, 1].
            index = input.indexOf(target, index + 1);
        }
        return ret_list;
    }

    /**
     * Returns a map with "condition" (String), "type" and "field" (lists of String), the shape
     * createWriteObj casts to. The literals "true" and "false" short-circuit to "1 = 1" and "1 !=
     * 1" with empty lists.
     */
    private Object parseCondition(String condition, String path, Log logger) {
        HashMap<String, Object> map = new HashMap<>();
        if(condition.equals("true")) {
            map.put("condition", "1 = 1");
            map.put("type", new ArrayList<>());
            map.put("field", new ArrayList<>());
            return map;
        } else if(condition.equals("false")) {
            map.put("condition", "1 != 1");
            map.put("type", new ArrayList<>());
            map.put("field", new ArrayList<>());
            return map;
        }

        // Both lists are passed to every rewrite step below, so the steps share them, and the
        // finer logs print them after each step.
        ArrayList<String> type_list_org = new ArrayList<>();
        ArrayList<String> field_list_org = new ArrayList<>();
        
        logger.finer("CelActionObjGen parseCondition init:");
        logger.finer(condition);
        logger.finer("type_list_org: " + type_list_org);
        logger.finer("field_list_org: " + field_list_org);

        // The rewrites run in a fixed order: "exists" macros, "get" macros, input objects,
        // timestamp wrapping, then per-expression path binds. Each step sees the text the previous
        // one produced.
        condition = util.createBindVarsByMacros(path, condition, type_list_org, field_list_org, "exists");

        logger.finer("CelActionObjGen parseCondition after createBindVarsByMacros exists:");
        logger.finer(condition);
        logger.finer("type_list_org: " + type_list_org);
        logger.finer("field_list_org: " + field_list_org);

        condition = util.createBindVarsByMacros(path, condition, type_list_org, field_list_org, "get");
        
        logger.finer("CelActionObjGen parseCondition after createBindVarsByMacros get:");
        logger.finer(condition);
        logger.finer("type_list_org: " + type_list_org);
        logger.finer("field_list_org: " + field_list_org);
        
        condition = util.createBindVarsByInputObjs(condition, type_list_org, field_list_org);
        
        logger.finer("CelActionObjGen parseCondition after createBindVarsByInputObjs:");
        logger.finer(condition);
        logger.finer("type_list_org: " + type_list_org);
        logger.finer("field_list_org: " + field_list_org);
        
        condition = util.wrapTimestampBindVars(condition, type_list_org, field_list_org);

        logger.finer("CelActionObjGen parseCondition after wrapTimestampBindVars:");
        logger.finer(condition);
        
        condition = util.createBindVarsByPathPerExpr(path, condition, type_list_org, field_list_org, false);

        logger.finer("CelActionObjGen parseCondition after createBindVarsByPathPerExpr:");
        logger.finer(condition);
        logger.finer("type_list_org: " + type_list_org);
        logger.finer("field_list_org: " + field_list_org);

        // The final bind-variable pass runs only when the rewritten text contains
        // "BAASSYS.DBMS_BAAS.".
        if(condition.contains("BAASSYS.DBMS_BAAS.")) {
            condition = util.createBindVarsFinal(condition, type_list_org, field_list_org);
        }
        
        ArrayList<String> type_list_new;
        ArrayList<String> field_list_new;        
        
        // Renumbering happens only with two or more type entries; reorderPlaceNum writes into the
        // fresh lists. With zero or one entry, the original lists are returned as they are.
        if(type_list_org.size() > 1) {
            type_list_new = new ArrayList<>();
            field_list_new = new ArrayList<>();            
            condition = util.reorderPlaceNum(condition, type_list_org, field_list_org, type_list_new, field_list_new);
        } else {
            type_list_new = type_list_org;
            field_list_new = field_list_org;
        }

        map.put("condition", condition);
        map.put("type", type_list_new);
        map.put("field", field_list_new);

        return map;
    }
    
    private HashMap<String, String> createWriteObj(HashMap<String, Object> writeObjTmp) {
        HashMap<String, String> writeObj = new HashMap<>();
        for(String key: writeObjTmp.keySet()) {
            Object val_o = writeObjTmp.get(key);
            if(key.equals("path")) {
                // val_o is assumed to be string type
                writeObj.put(key, (String) val_o);
            } else {
                String serializationStr = "{";
                // The unchecked casts require the value to be the map built by parseCondition,
                // otherwise a ClassCastException is thrown. For "1 = 1" with empty lists the
                // output is {"conditions": "1 = 1", "type": [], "field": []}, with the condition
                // text inserted verbatim.
                HashMap<String, Object> val_m = (HashMap<String, Object>) val_o;
                serializationStr += "\"conditions\": ";
                serializationStr += "\"";
                serializationStr += (String)val_m.get("condition");
                serializationStr += "\", ";
                serializationStr += "\"type\": ";
                serializationStr += "[";
                ArrayList<String> type_list = (ArrayList<String>)val_m.get("type");
                for(int i = 0; i < type_list.size(); i++) {
                    String elem = type_list.get(i); 
                    int n = elem.length();
                    // Entries already wrapped in single quotes, such as 'abc' or ''abc'', are
                    // copied unchanged, and any other entry is wrapped in double quotes, so abc
                    // becomes "abc". Both quoted branches give the same output. The length checks
                    // keep charAt in range, so a lone ' gets double quotes.
                    if(n >= 4 && elem.charAt(0) == '\'' && elem.charAt(1) == '\'' && elem.charAt(n-2) == '\'' && elem.charAt(n-1) == '\'') {
                        // elem is already quoted with single quotation marks
                        serializationStr += elem;
                    } else if(n >= 2 && elem.charAt(0) == '\'' && elem.charAt(n-1) == '\'') {
                        // elem is already quoted with single quotation marks
                        serializationStr += elem;
                    } else {
                        serializationStr += "\"" + elem + "\"";
                    }
                    // Commas go between entries only, for example ["a","b"].
                    if(i < type_list.size() - 1) { serializationStr += ",";}
                }
                serializationStr += "], ";
                serializationStr += "\"field\": ";
                serializationStr += "[";
                ArrayList<String> field_list = (ArrayList<String>)val_m.get("field");
                for(int i = 0; i < field_list.size(); i++) {
                    String elem = field_list.get(i);
                    int n = elem.length();
                    // Field entries follow the same quoting rules as type entries.
                    if(n >= 4 && elem.charAt(0) == '\'' && elem.charAt(1) == '\'' && elem.charAt(n-2) == '\'' && elem.charAt(n-1) == '\'') {
                        // elem is already quoted with single quotation marks
                        serializationStr += elem;
                    } else if(n >= 2 && elem.charAt(0) == '\'' && elem.charAt(n-1) == '\'') {
                        // elem is already quoted with single quotation marks
                        serializationStr += elem;
                    } else {
                        serializationStr += "\"" + elem + "\"";
                    }
                    if(i < field_list.size() - 1) { serializationStr += ",";}
                }
                serializationStr += "]";
                serializationStr += "}";                
                writeObj.put(key, serializationStr);                
            }

        }
        return writeObj;
    }
    
}
