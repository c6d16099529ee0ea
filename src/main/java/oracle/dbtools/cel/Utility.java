/*
 * Rewrites rule conditions, kept as text per path and per action, into SQL-style expressions whose
 * values arrive through numbered placeholders ":n". While doing so it fills two parallel lists,
 * where entry n-1 holds the type and the field that placeholder n stands for. expandUsrFunc and
 * runFuncReplaceVisitor each map every stored condition to a new one and then replace
 * path2Action2Condition with the new map. The first inlines user functions as text; the second
 * parses with the ANTLR-generated CelParser and lets FuncReplaceVisitor rebuild the text. The
 * createBindVars methods each number new placeholders from the current list size plus one, so
 * several of them can run over the same condition and lists without clashing numbers, and
 * reorderPlaceNum then renumbers placeholders in order of appearance.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class Utility {
    /**
     * Doubles the outer quotes of the type and field array literals built for macros, and is also
     * handed to FuncReplaceVisitor.
     */
    private final boolean dml_via_sqlstmt;
    /**
     * Only handed on to FuncReplaceVisitor.
     */
    private final boolean validate_request_resource;
    /**
     * Maps a path to a map from action to condition text; the two pipeline methods point this
     * field at a new map rather than editing entries in place.
     */
    HashMap<String, HashMap<String, String>> path2Action2Condition;
    /**
     * Maps a user function name to a three-item list read by expandUsrFuncPerExpr: index 0 a path
     * string, index 1 the ArrayList of parameter names in call order, index 2 the return
     * expression text.
     */
    HashMap<String, ArrayList<Object>> usrFuncDict;
    /**
     * A value of 1 makes exists macros call the _s variant with json_object(T.*) as an extra
     * argument; the value is also handed to FuncReplaceVisitor.
     */
    int cel_version;
    /**
     * 1 or 3 selects the data-style input names and collection-based path binding; 2 selects the
     * resource-style names; any other value binds no input names and uses position-based path
     * binding.
     */
    int stype;

    /**
     * Keeps the given maps by reference; nothing is copied.
     */
    public Utility(HashMap<String, HashMap<String, String>> path2Action2Condition, HashMap<String, ArrayList<Object>> usrFuncDict, int cel_version, int stype, boolean dml_via_sqlstmt, boolean validate_request_resource) {
        this.dml_via_sqlstmt = dml_via_sqlstmt;
        this.validate_request_resource = validate_request_resource;
        this.path2Action2Condition = path2Action2Condition;
        this.cel_version = cel_version;
        this.usrFuncDict = usrFuncDict;
        this.stype = stype;
    }

    /**
     * Inlines calls to functions listed in usrFuncDict, working on the text. It finds the leftmost
     * name( and its matching ')'. For a known name it replaces the whole call with the function's
     * return expression; for any other name it moves the text through that '(' into the output
     * buffer so the same name is not matched again. After an inlining the scan restarts on the
     * rewritten text, so calls inside an inserted body are expanded too. Example: with f taking x
     * and returning x*2, 'f(a+b) > 1' becomes '((a+b)*2) > 1'.
     */
    private String expandUsrFuncPerExpr(String condition, String condPath)
    {
        // search for function calls like name(
        String regex = "[_a-zA-Z][_a-zA-Z0-9]*\\(";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition);
        StringBuilder sb = new StringBuilder();
        // iterate over each matched function call
        while (matcher.find()) {
            String matchedText = matcher.group();
            String funcName = matchedText.substring(0, matchedText.length()-1);

            String fnPath = "";
            // fnArg list: the args to be replaced, in their order from left to right
            ArrayList<String> fnArgList = new ArrayList<>();
            String fnRetStmt = "";

            if(usrFuncDict.containsKey(funcName))
            {
                fnPath       = (String) usrFuncDict.get(funcName).get(0);
                fnArgList = (ArrayList<String>) usrFuncDict.get(funcName).get(1);
                fnRetStmt = (String) usrFuncDict.get(funcName).get(2);

                // check whether fnRetStmt needs parenthesis.
                HashSet<Character> charSet = new HashSet<>();
                // A body containing any of + - * / % is parenthesised so it keeps its grouping
                // inside the caller; with body 'x+1', 'f(1) * 3' gives '(1+1) * 3'.
                for(int i=0;i<fnRetStmt.length();i++)
                {
                    charSet.add(fnRetStmt.charAt(i));
                }
                // check where are the symbols: +, -, *, /, %
                if(charSet.contains('+') || charSet.contains('-') || charSet.contains('*') || charSet.contains('/') || charSet.contains('%') )
                {
                    fnRetStmt = "(" + fnRetStmt + ")";
                }
            }

            // Scanning starts at the name, so the first '(' met is the call's own, and stack depth
            // 1 means directly inside it; commas are kept only at that depth, so in 'f(g(a,b), c)'
            // only the comma before c splits arguments.
            int startIdx = matcher.start();
            Stack<Integer> st = new Stack<Integer>();
            int lpIdx = matcher.end()-1;
            int rpIdx = -1;
            ArrayList<Integer> commaIdxList = new ArrayList<>();
            for(int i=startIdx;i<condition.length();i++)
            {
                if(condition.charAt(i)==',')
                {
                    if(st.size()==1)
                    {
                        commaIdxList.add(i);
                    }
                }

                if(condition.charAt(i)=='(' || condition.charAt(i)==')')
                {
                    if(condition.charAt(i)=='(')
                    {
                        st.push(i);
                    }
                    else {
                        // With assertions enabled, an unmatched ')' stops here; otherwise rpIdx
                        // ends as the index of the ')' that empties the stack.
                        assert st.empty() == false : "too many ')'";
                        st.pop();
                        if(st.empty())
                        {
                            rpIdx = i;
                            break;
                        }
                    }
                }
            }
            assert rpIdx != -1 : "";

            if(usrFuncDict.containsKey(funcName))
            {
                // Arity check, active only with assertions enabled: zero or one parameter means no
                // top-level comma, two or more means at least one.
                if (fnArgList.size()<=1) {
                    // if number of args of functions = 0, then should not have any commas
                    // if number of args of functions = 1, then should have no comma either
                    assert commaIdxList.isEmpty() : "";
                }
                else {
                    assert commaIdxList.isEmpty() == false : "";
                }
            }

            if(usrFuncDict.containsKey(funcName))
            {
                // first, go recursive to help replace all input args within candidate function
                // second,  then put input args into the function
                if (!fnArgList.isEmpty())
                {
                    ArrayList<String> inArgList = new ArrayList<>();
                    // A single parameter takes the whole text between the parentheses; with
                    // several, the pieces between '(', each top-level comma and ')' are taken in
                    // order. Each argument is stripped and expanded recursively before
                    // substitution, so nested user calls are inlined from the inside out.
                    if(fnArgList.size()==1)
                    {
                        String inArg = condition.substring(lpIdx+1, rpIdx);
                        inArg = inArg.strip();
                        inArg = expandUsrFuncPerExpr(inArg, condPath);
                        inArgList.add(inArg);
                    }
                    else
                    {
                        assert commaIdxList.size()+1 == fnArgList.size() : "";
                        String inArg = condition.substring(lpIdx+1, commaIdxList.get(0));
                        inArg = inArg.strip();
                        inArg = expandUsrFuncPerExpr(inArg, condPath);
                        inArgList.add(inArg);

                        for(int i=1;i<commaIdxList.size();i++)
                        {
                            inArg = condition.substring(commaIdxList.get(i-1)+1, commaIdxList.get(i));
                            inArg = inArg.strip();
                            inArg = expandUsrFuncPerExpr(inArg, condPath);
                            inArgList.add(inArg);
                        }

                        inArg = condition.substring(commaIdxList.get(commaIdxList.size()-1)+1, rpIdx);
                        inArg = inArg.strip();
                        inArg = expandUsrFuncPerExpr(inArg, condPath);
                        inArgList.add(inArg);
                    }
                    assert fnArgList.size()==inArgList.size() : "fnArgList and inArgList should be the same size";

                    // then put input args into the function
                    for(int i=0;i<fnArgList.size();i++)
                    {
                        String fnArg = fnArgList.get(i);
                        String inArg = inArgList.get(i);
                        // Before testing for arithmetic, quoted strings and slash-led path text
                        // (runs of word characters, '-', braces, '=', '*', '.', or $(...) groups)
                        // are removed, so '/users/$(uid)' is not parenthesised while 'n-1' becomes
                        // '(n-1)'.
                        if(inArg.replaceAll("'[^']*'|\"[^\"]*\"|/([\\w\\-{}=*.]|\\$\\([^)]*\\))+", "").matches(".*[-+*/%].*"))
                        {
                            inArg = "(" + inArg + ")";
                        }
                        // The lookbehind skips a parameter name that ends a longer word or follows
                        // a dot, and \b skips one that starts a longer word, so parameter x leaves
                        // 'r.x', 'ax' and 'xy' alone; quoteReplacement keeps '$' and '\' in the
                        // argument literal.
                        fnRetStmt = fnRetStmt.replaceAll("(?<![\\w.])" + Pattern.quote(fnArg) + "\\b", Matcher.quoteReplacement(inArg));
                    }
                }

                // The body replaces everything from the name through the closing ')'; sb is left
                // as is because the new text is rescanned from its start.
                condition = condition.substring(0, matcher.start()) + fnRetStmt + condition.substring(rpIdx+1);
            }
            else {
                // Unknown names, built-ins for instance, are copied through their '(' so the next
                // search starts inside the argument list, where user calls are still expanded.
                sb.append(condition.substring(0, lpIdx+1));
                condition = condition.substring(lpIdx+1);
            }

            // update matcher for the next iteration
            matcher = pattern.matcher(condition);
        }

        // Whatever remains after the last match is appended; when no name( occurs at all, the
        // result equals the input.
        sb.append(condition);
        return sb.toString();
    }

    /**
     * Runs expandUsrFuncPerExpr over every action's condition for every path and swaps in the
     * rebuilt map. An assertion or index error from any one condition ends the pass before the
     * swap, so the old map stays in place.
     */
    public void expandUsrFunc() {
        HashMap<String, HashMap<String, String>> path2Action2Condition_new = new HashMap<>();

        for(String path:path2Action2Condition.keySet())
        {
            if(!path2Action2Condition_new.containsKey(path))
            {
                path2Action2Condition_new.put(path, new HashMap<>());
            }
            HashMap<String, String> action2Condition_new = path2Action2Condition_new.get(path);

            HashMap<String, String> action2Condition = path2Action2Condition.get(path);
            for(String action:action2Condition.keySet())
            {
                String condition = action2Condition.get(action);
                String condition_new = expandUsrFuncPerExpr(condition, path);
                // update into the new map
                action2Condition_new.put(action, condition_new);
            }

            // save to new map
            path2Action2Condition_new.put(path, action2Condition_new);
        }

        // update
        path2Action2Condition = path2Action2Condition_new;
    }

    /**
     * Parses the condition with the expr rule of the generated CelParser and returns the String
     * the visitor builds from the tree; the flags come in as arguments, while cel_version is read
     * from the field.
     */
    private String runFuncReplaceVisitorPerExpr(String condition, boolean dml_via_sqlstmt, boolean validate_request_resource)
    {
        CelLexer lexer = new CelLexer(CharStreams.fromString(condition));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        CelParser parser = new CelParser(tokens);

        ParseTree tree = parser.expr();
        FuncReplaceVisitor visitor = new FuncReplaceVisitor(dml_via_sqlstmt, validate_request_resource, cel_version);
        condition = (String) visitor.visit(tree);
        return condition;
    }

    /**
     * Same walk as expandUsrFunc, but each condition is rewritten by FuncReplaceVisitor; as there,
     * the field is replaced only after every condition has been processed.
     */
    public void runFuncReplaceVisitor()
    {
        HashMap<String, HashMap<String, String>> path2Action2Condition_new = new HashMap<>();

        for(String path:path2Action2Condition.keySet())
        {
            if(!path2Action2Condition_new.containsKey(path))
            {
                path2Action2Condition_new.put(path, new HashMap<>());
            }
            HashMap<String, String> action2Condition_new = path2Action2Condition_new.get(path);

            HashMap<String, String> action2Condition = path2Action2Condition.get(path);
            for(String action:action2Condition.keySet())
            {
                String condition = action2Condition.get(action);
                String condition_new = runFuncReplaceVisitorPerExpr(condition, dml_via_sqlstmt, validate_request_resource);
                // update into the new map
                action2Condition_new.put(action, condition_new);
            }

            // save to new map
            path2Action2Condition_new.put(path, action2Condition_new);
        }

        // update
        path2Action2Condition = path2Action2Condition_new;
    }

    /**
     * Turns a macro path whose placeholders have the form $(:n) into two quoted array literals of
     * equal length. For each non-empty segment, a placeholder segment contributes entry n-1 of the
     * given type and field lists, and any other segment contributes an empty type and the segment
     * text as its field. Example: '/users/$(:1)' with types ['users'] and fields ['_docId'] gives
     * ["","users"] and ["users","_docId"], each inside single quotes.
     */
    private ArrayList<String> getTypeFieldItemPerExistsPath(String existsPath,  ArrayList<String>  type_list_2, ArrayList<String>  field_list_2)
    {
        ArrayList<String>  type_list_3 = new ArrayList<>();
        ArrayList<String>  field_list_3 = new ArrayList<>();

        String[] existsPathParts = existsPath.split("/");
        for(String part:existsPathParts)
        {
            if(!part.isEmpty())
            {
                if(part.charAt(0)=='$') {
                    // substring(3, length-1) strips '$(:' and ')', so '$(:12)' yields 12; the
                    // number must lie between 1 and the list size.
                    String valStr = part.substring(3, part.length()-1);
                    int place_num = Integer.valueOf(valStr);
                    type_list_3.add(type_list_2.get(place_num-1));
                    field_list_3.add(field_list_2.get(place_num-1));
                }
                else{
                    type_list_3.add("");
                    field_list_3.add(part);
                }
            }
        }

        StringBuilder sbType = new StringBuilder();
        StringBuilder sbField = new StringBuilder();
        // With dml_via_sqlstmt each outer single quote is doubled, the SQL way of writing a quote
        // inside another quoted string, so '[...]' becomes ''[...]''.
        if(dml_via_sqlstmt) {
            sbType.append("''[");
            sbField.append("''[");
        }
        else{
            sbType.append("'[");
            sbField.append("'[");
        }

        // Items are wrapped in double quotes and separated by commas with no trailing comma; a
        // path with no non-empty segment yields an empty array.
        for(int i=0;i<type_list_3.size();i++)
        {
           sbType.append('\"');
           sbType.append(type_list_3.get(i));
           sbType.append('\"');

           sbField.append('\"');
           sbField.append(field_list_3.get(i));
           sbField.append('\"');

           if(i<type_list_3.size()-1)
           {
               sbType.append(',');
               sbField.append(',');
           }
        }

        if(dml_via_sqlstmt) {
            sbType.append("]''");
            sbField.append("]''");
        }
        else{
            sbType.append("]'");
            sbField.append("]'");
        }

        int ii =1;
        // return two strings
        ArrayList<String> ret = new ArrayList<>();
        // Index 0 of the result is the type literal and index 1 the field literal.
        ret.add(sbType.toString());
        ret.add(sbField.toString());
        return ret;
    }


    /**
     * Rewrites each call macroName(path) into a database function call whose first argument is a
     * new placeholder, and records one type entry and one field entry for that placeholder, each
     * an array literal describing the path. Only exists and get are rewritten; the original ')'
     * survives because the replacement keeps everything from rpIdx on.
     */
    public String createBindVarsByMacros(String path, String condition, ArrayList<String> type_list, ArrayList<String> field_list, String macroName)
    {
        // locate each macro call such as exists( ... )
        String regex = macroName+"\\(";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition);
        int condition_n = condition.length();
        // place_num follows the caller's list size and grows by one per macro, since each macro
        // adds exactly one entry to each list.
        int place_num = type_list.size()+1;

        while(matcher.find())
        {
            // search until the only one matched right-parenthesis is found
            int startIdx = matcher.start();
            int lpIdx = matcher.end()-1;
            int rpIdx = -1;

            Stack<Integer> st = new Stack<Integer>();
            // Same matching-parenthesis scan as in expandUsrFuncPerExpr; the text between the
            // call's own parentheses becomes the path.
            for(int i=startIdx;i<condition.length();i++)
            {
                if(condition.charAt(i)==',')
                {
                    if(st.size()==1)
                    {
                        // if todo further if st.size()==1, then store all the comma idx as a list
                    }
                }

                if(condition.charAt(i)=='(' || condition.charAt(i)==')')
                {
                    if(condition.charAt(i)=='(')
                    {
                        st.push(i);
                    }
                    else {
                        assert st.empty() == false : "too many ')'";
                        st.pop();
                        if(st.empty())
                        {
                            rpIdx = i;
                            break;
                        }
                    }
                }
            }
            assert rpIdx != -1 : "";

            char lp = condition.charAt(lpIdx);
            String existsPath = condition.substring(lpIdx+1, rpIdx);
            char rp = condition.charAt(rpIdx);

            ArrayList<String>  type_list_2 = new ArrayList<>();;
            ArrayList<String>  field_list_2 = new ArrayList<>();;

            // The path is bound into fresh lists numbered from 1: first input-object references,
            // then $(var) path variables (forMacro true) continuing from there, so every $(...)
            // ends as $(:n) for getTypeFieldItemPerExistsPath.
            existsPath = createBindVarsByInputObjs(existsPath, type_list_2, field_list_2);
            existsPath = createBindVarsByPathPerExpr(path, existsPath, type_list_2, field_list_2, true);

            // For '/users/$(request.auth.uid)' with stype 1 and no path variables, the inner lists
            // are ['request'] and ['auth.uid'], giving types ["","request"] and fields
            // ["users","auth.uid"].
            ArrayList<String> typeField = getTypeFieldItemPerExistsPath(existsPath, type_list_2, field_list_2);
            type_list.add(typeField.get(0));
            field_list.add(typeField.get(1));

            int ii = 1;
            // With cel_version 2 and an empty type_list, 'exists(/users/$(request.auth.uid))'
            // becomes 'BAASSYS.DBMS_BAAS.exists_obaas(:1)'; cel_version 1 gives
            // 'BAASSYS.DBMS_BAAS.exists_obaas_s(:1, json_object(T.*))'.
            if(macroName.equals("exists"))
            {
                if(cel_version == 1) {
                    condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.exists_obaas_s(:" + place_num + ", json_object(T.*)" + condition.substring(rpIdx);
                }
                else {
                    condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.exists_obaas(:" + place_num + condition.substring(rpIdx);
                }
                place_num++;
            }
            if(macroName.equals("get"))
            {
                condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.get_obaas(:"+place_num+condition.substring(rpIdx);
                place_num++;
            }
            assert ((macroName.equals("exists") || macroName.equals("get")) == true) : "unsupported cel macro name";
            // update matcher
            matcher = pattern.matcher(condition);
            condition_n = condition.length();
        }
        return condition;
    }

    /**
     * Replaces each reference to an input object, optionally followed by a dotted field, with a
     * new placeholder, recording the object name as type and the field text (possibly empty) as
     * field. Candidates are handled one name at a time in list order. Example with stype 1 and
     * empty lists: 'request.auth.uid == resource.data.owner' becomes ':2 == :1', with types
     * ['resource.data','request'] and fields ['owner','auth.uid'].
     */
    public String createBindVarsByInputObjs(String condition, ArrayList<String>  type_list, ArrayList<String>  field_list)
    {
        ArrayList<String> candidate_types = new ArrayList<>();
        // Longer names come first: \b also matches after a dot, so 'resource.data' would otherwise
        // be found inside 'request.resource.data', and 'request' at its start.
        if(stype == 1 || stype == 3) {
            candidate_types.add("request.resource.data");
            candidate_types.add("resource.data");
            candidate_types.add("request");
        }
        else if(stype == 2)
        {
            candidate_types.add("request.resource");
            candidate_types.add("resource");
            candidate_types.add("request");
        }

        int condition_n = condition.length();
        int place_num = type_list.size()+1;

        for( String candidate_type:candidate_types)
        {
            String escapedWord = Pattern.quote(candidate_type);
            String regex = "\\b" + escapedWord + "\\b";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(condition);
            while(matcher.find())
            {
                String field = "";
                String tmpMatched = matcher.group();
                int typeBgnIndex = matcher.start();
                int typeEndIndex = matcher.end();

                // The field starts one character after the name, skipping what is taken to be the
                // separating dot, and runs over letters, digits, '_' and '.'; if the character at
                // that start is none of these, the field is empty and only the name is replaced.
                int fldBgnIndex = typeEndIndex+1;
                int fldEndIndex = fldBgnIndex;
                if(fldBgnIndex < condition_n) {
                    while(fldEndIndex<condition_n &&
                            (Character.isLetterOrDigit(condition.charAt(fldEndIndex))
                                    || condition.charAt(fldEndIndex) == '_' || condition.charAt(fldEndIndex) == '.')
                    )
                    {
                        fldEndIndex++ ;
                    }
                    field = condition.substring(fldBgnIndex, fldEndIndex);
                }

                type_list.add(candidate_type); field_list.add(field);

                if(!field.isEmpty()) {
                    // With a field, the name, the skipped character and the field are all
                    // replaced, so 'request.auth.uid' turns into a single ':1'.
                    condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num) + condition.substring(fldEndIndex);
                }
                else{
                    if(typeEndIndex == condition_n)
                    {
                        condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num);
                    }
                    else {
                        condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num) + condition.substring(typeEndIndex);
                    }
                }

                // The length is refreshed because later field scans are bounded by it; the matcher
                // then restarts on the rewritten text.
                condition_n = condition.length();
                place_num += 1;

                // update matcher for the next iteration
                matcher = pattern.matcher(condition);
            }
        }
        return condition;
    }


    /**
     * Binds path variables inside the condition; stype 1 or 3 ties each variable to the collection
     * segment before it, and any other stype ties it to the variable segment's position.
     */
    public String createBindVarsByPathPerExpr(String path, String condition, ArrayList<String>  type_list, ArrayList<String>  field_list, boolean forMacro)
    {
        // only collection{document_id} wildcard matching is handled here

        if(stype == 1 || stype == 3) { // db
            return createBindVarsByPathPerExprForDb(path, condition, type_list, field_list, forMacro);
        }
        else {   // o.w., obj
            return createBindVarsByPathPerExprForObj(path, condition, type_list, field_list, forMacro);
        }
    }

    /**
     * A path segment '{name}', other than one ending in '**}', maps name to the segment before it;
     * e.g. '/users/{uid}/posts/{pid}' maps uid to users and pid to posts. Without such segments
     * the condition comes back unchanged.
     */
    public String createBindVarsByPathPerExprForDb(String path, String condition, ArrayList<String>  type_list, ArrayList<String>  field_list, boolean forMacro)
    {
        // docIdVar
        HashMap<String, String> docIdVar2CollectionName = new HashMap<>();
        String[] pathParts = path.split("/");
        // Starting at 1 skips the empty text before a leading '/' and gives every variable segment
        // a preceding segment to use as its collection.
        for(int i=1;i<pathParts.length;i++)
        {
            String pathPart = pathParts[i];

            if(pathPart.charAt(0) == '{' && pathPart.charAt(pathPart.length()-1) == '}' && !(pathPart.length() - 3 >= 1 && pathPart.charAt(pathPart.length()-3) == '*' && pathPart.length() - 2 >= 1 && pathPart.charAt(pathPart.length()-2) == '*') )
            {
                String docIdVar = pathPart.substring(1, pathPart.length()-1);
                String CollectionName = pathParts[i-1];
                docIdVar2CollectionName.put(docIdVar, CollectionName);
            }
        }

        if(docIdVar2CollectionName.isEmpty())
        {
            return condition;
        }

        // build regex_str
        StringBuilder sb = new StringBuilder();
        // The pattern is an alternation of every variable: as a whole word for plain conditions,
        // or only in the form $(name) when forMacro is set, so a bare name inside a macro path is
        // left alone.
        for(String docIdVar:docIdVar2CollectionName.keySet())
        {
            if(!forMacro) {
                sb.append("\\b").append(Pattern.quote(docIdVar)).append("\\b");
            }
            else{
                sb.append('\\');
                sb.append('$');
                sb.append('\\');
                sb.append('(');
                sb.append(Pattern.quote(docIdVar));
                sb.append('\\');
                sb.append(')');
            }

            sb.append('|');
        }
        // Drops the trailing '|'; the map is non-empty here, so there is always one to drop.
        sb.deleteCharAt(sb.length()-1);
        String regex = sb.toString();

        // deal with regex_str
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition);

        String docIdColName = "_docId"; // fixed "_docId"
        int place_num = type_list.size()+1;

        // Example: path '/users/{uid}', condition 'uid == :1', one entry already in the lists: the
        // result is ':2 == :1' with type 'users' and field '_docId' appended. In macro mode
        // '$(uid)' becomes '$(:2)', and the name is recovered by dropping '$(' and ')'.
        while(matcher.find())
        {
            String docIdVar = "";
            String tmpMatched = matcher.group();
            if(!forMacro)
            {
                docIdVar = tmpMatched;
            }
            else{
                docIdVar = tmpMatched.substring(2, tmpMatched.length()-1);
            }

            int bgnIdx = matcher.start();
            int endIdx = matcher.end();

            if(!forMacro) {
                condition = condition.substring(0, bgnIdx) + ":" + String.valueOf(place_num) + condition.substring(endIdx);
            }
            else{
                condition = condition.substring(0, bgnIdx) + "$(:" + String.valueOf(place_num) + ")" + condition.substring(endIdx);
            }

            place_num++;

            String collectionName = docIdVar2CollectionName.get(docIdVar);

            // record type and field
            type_list.add(collectionName);
            field_list.add(docIdColName); // fixed "_docId"


            // update matcher for the next iteration
            matcher = pattern.matcher(condition);
        }

        return condition;
    }

    /**
     * Like the collection-based variant, but every '{...}' segment counts. The type recorded for a
     * bound variable is the segment's zero-based position after the leading empty part, written as
     * text: in '/a/{x}/b/{y}', x gets '1' and y gets '3'.
     */
    public String createBindVarsByPathPerExprForObj(String path, String condition, ArrayList<String>  type_list, ArrayList<String>  field_list, boolean forMacro)
    {
        // docIdVar
        HashMap<String, Integer> docIdVar2OrderNum = new HashMap<>();
        String[] pathParts = path.split("/");
        for(int i=1;i<pathParts.length;i++)
        {
            String pathPart = pathParts[i];

            if(pathPart.charAt(0) == '{' && pathPart.charAt(pathPart.length()-1) == '}')
            {
                String docIdVar = pathPart.substring(1, pathPart.length()-1);
                docIdVar2OrderNum.put(docIdVar, i-1);
            }
        }

        if(docIdVar2OrderNum.isEmpty())
        {
            return condition;
        }

        // build regex_str
        StringBuilder sb = new StringBuilder();
        for(String docIdVar:docIdVar2OrderNum.keySet())
        {
            if(!forMacro) {
                sb.append("\\b").append(Pattern.quote(docIdVar)).append("\\b");
            }
            else{
                sb.append('\\');
                sb.append('$');
                sb.append('\\');
                sb.append('(');
                sb.append(Pattern.quote(docIdVar));
                sb.append('\\');
                sb.append(')');
            }

            sb.append('|');
        }
        sb.deleteCharAt(sb.length()-1);
        String regex = sb.toString();

        // deal with regex_str
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition);

        String docIdColName = "_docId"; // fixed "_docId"
        int place_num = type_list.size()+1;
        int orderNum = 1;

        while(matcher.find())
        {
            String docIdVar = "";
            String tmpMatched = matcher.group();
            if(!forMacro)
            {
                docIdVar = tmpMatched;
            }
            else{
                docIdVar = tmpMatched.substring(2, tmpMatched.length()-1);
            }

            int bgnIdx = matcher.start();
            int endIdx = matcher.end();

            if(!forMacro) {
                condition = condition.substring(0, bgnIdx) + ":" + String.valueOf(place_num) + condition.substring(endIdx);
            }
            else{
                condition = condition.substring(0, bgnIdx) + "$(:" + String.valueOf(place_num) + ")" + condition.substring(endIdx);
            }

            place_num++;

            orderNum = docIdVar2OrderNum.get(docIdVar);

            // record type and field
            type_list.add(String.valueOf(orderNum));
            field_list.add(docIdColName); // fixed "_docId"

            // update matcher for the next iteration
            matcher = pattern.matcher(condition);
        }

        return condition;
    }

    /**
     * Binds every remaining bare identifier. Tokens come from a copy of the condition split on
     * commas, parentheses, '=' and whitespace. Each token that is a plain identifier and not a
     * listed SQL word or built-in (compared in upper case) gets a placeholder with an empty type
     * and the identifier as its field.
     */
    public String createBindVarsFinal(String condition, ArrayList<String>  type_list, ArrayList<String>  field_list)
    {
        String condition2 = condition;

        // The three dbms_obaas_rule function names are removed from the copy only, so neither the
        // prefix nor the function name becomes a token; the condition itself keeps them.
        String regex = "dbms_obaas_rule\\.(member_access_obaas|index_obaas|get_obaas)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition2);
        while(matcher.find())
        {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            condition2 = condition2.substring(0, startIndex) + condition2.substring(endIndex);

            // update matcher for the next iteration
            matcher = pattern.matcher(condition2);
        }

        regex = "[,()=\\s]+";
        // Tokens holding a dot, a quote, a ':' or an operator fail the identifier pattern, so
        // member paths such as a.b, placeholders such as :1 and tokens touching a quote are not
        // bound here.
        String[] parts = condition2.split(regex);

        // strings to be bind-variable
        regex = "^[_a-zA-Z][_a-zA-Z0-9]*$";
        HashSet<String> sqlReservedUpper = new HashSet<String>() {{
            // SQL keyword, built-in oracle function
            add("TRUE"); add("FALSE");
            add("AND"); add("OR"); add("NOT"); add("IN"); add("IS"); add("NULL");
            add("TO_CHAR");
            add("ABS"); add("CEIL"); add("FLOOR"); add("ROUND"); add("SQRT"); add("POWER"); add("LOWER"); add("UPPER");
            add("REPLACE"); add("TRIM"); add("REGEXP_LIKE"); add("TO_BOOLEAN"); add("TO_NUMBER");
            add("JSON_OBJECT");
        }};
        ArrayList<String> arr = new ArrayList<>();
        for(String part:parts)
        {
            String partUpper = part.toUpperCase(Locale.ROOT);
            if(part.matches(regex) && !sqlReservedUpper.contains(partUpper))
            {
                arr.add(part);
            }
        }

        // identifier, total name
        int place_num = type_list.size()+1;
        // Each identifier replaces only its first standalone occurrence in the current text, one
        // not next to a word character or dot. Since that occurrence turns into ':n', a name
        // listed twice binds its first and second occurrences to separate placeholders. Example:
        // 'x = y' with two entries already listed becomes ':3 = :4', with fields x and y.
        for(String identifier:arr)
        {
            // search condition to find each identifier
            pattern = Pattern.compile("(?<![\\w.])" + Pattern.quote(identifier) + "(?![\\w.])");
            matcher = pattern.matcher(condition);

            if(matcher.find())
            {
                int startIndex = matcher.start();
                int endIndex = matcher.end();

                condition = condition.substring(0, startIndex) + ":"+String.valueOf(place_num) + condition.substring(endIndex);

                place_num += 1;

                type_list.add(""); field_list.add(identifier);
            }
            else
            {
                assert false: "must match";
            }
        }

        return condition;
    }


    /**
     * Renumbers placeholders 1, 2, 3, ... in the order they appear, copying each one's type and
     * field from entry n-1 of the original lists into the new lists. List order then matches text
     * order, and entries no longer referenced are dropped. Example: ':3 = :1' with original types
     * [a, b, c] gives ':1 = :2' and new types [c, a].
     */
    public String reorderPlaceNum(String condition, ArrayList<String>  type_list_org, ArrayList<String>  field_list_org,
                                  ArrayList<String>  type_list_new, ArrayList<String>  field_list_new)
    {
        // renumber each ":number" placeholder in order of appearance
        String regex = ":[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition);

        int place_num_new = 1;
        StringBuilder sb = new StringBuilder();

        while(matcher.find())
        {
            String matchedText = matcher.group();
            int place_num_org = Integer.valueOf(matchedText.substring(1));

            String  typeItem = type_list_org.get(place_num_org-1);
            String  fieldItem = field_list_org.get(place_num_org-1);

            type_list_new.add(typeItem);
            field_list_new.add(fieldItem);

            int startIndex = matcher.start();
            int endIndex = matcher.end();

            sb.append(condition, 0, startIndex); // Append the part before the ":number"
            sb.append(':');
            sb.append(String.valueOf(place_num_new)); // Append the new number

            // Text up to each match has gone to sb and the search restarts on the rest, so a
            // number just written is never matched again; a placeholder appearing twice gets two
            // numbers and two copied entries.
            condition = condition.substring(endIndex);
            matcher = pattern.matcher(condition);

            place_num_new += 1;
        }

        sb.append(condition);
        String ss = sb.toString();

        return ss;
    }

    /**
     * Replaces each '{name}' segment made of word characters with '_docId'; e.g.
     * '/users/{uid}/posts' becomes '/users/_docId/posts'. Segments such as '{rest=**}' do not
     * match because '=' and '*' are not word characters.
     */
    public String modifyPathWhenWildCardShow(String path)
    {
        // \\w : alphabet number underline
        String regex = "\\{(\\w+)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(path);

        while(matcher.find())
        {
            String tmpMatched = matcher.group();
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if(endIndex<path.length())
            {
                path = path.substring(0, startIndex)+"_docId"+path.substring(endIndex);
            }
            else{
                path = path.substring(0, startIndex)+"_docId";
            }

            // update matcher for the next iteration
            matcher = pattern.matcher(path);
        }

        return path;
    }


    /**
     * Wraps each placeholder whose field entry is 'time' in a timestamp_obaas call, relying on
     * entry i describing placeholder i+1, as the other methods keep it. Example: fields
     * ['uid','time'] turn ':2 > :1' into 'BAASSYS.DBMS_BAAS.timestamp_obaas(:2) > :1'.
     */
    public String wrapTimestampBindVars(String condition, ArrayList<String> type_list, ArrayList<String> field_list) {
        for (int i = 0; i < field_list.size(); i++) {
            if ("time".equals(field_list.get(i))) {
                String bindVar = ":" + (i + 1);
                // 检查原始condition中是否已经包含了对应的timestamp_obaas封装
                if (!condition.contains("BAASSYS.DBMS_BAAS.timestamp_obaas(" + bindVar)) {
                    // 如果没有包含，则进行封装
                    String wrappedBindVar = "BAASSYS.DBMS_BAAS.timestamp_obaas(" + bindVar + ")";
                    // The (?![0-9]) guard keeps ':1' from matching the start of ':12'; every
                    // occurrence of the placeholder is wrapped.
                    condition = condition.replaceAll(Pattern.quote(bindVar) + "(?![0-9])", Matcher.quoteReplacement(wrappedBindVar));
                }
            }
        }
        return condition;
    }

    // Deal with {name=**} segments, mapping them to .*
    public String modifyPathWhenWildCardShow_2(String path)
    {
        // \\w : alphabet number underline
        String regex = "\\{(\\w+)\\=\\*\\*\\}";
        // Matches '{name=**}' with a word-character name; e.g. '/files/{path=**}' becomes
        // '/files/.*', while a plain '{name}' is left unchanged.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(path);

        while(matcher.find())
        {
            String tmpMatched = matcher.group();
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if(endIndex<path.length())
            {
                path = path.substring(0, startIndex) + ".*" + path.substring(endIndex);
            }
            else{
                path = path.substring(0, startIndex) + ".*";
            }

            // update matcher for the next iteration
            matcher = pattern.matcher(path);
        }

        return path;
    }
}
