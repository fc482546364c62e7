/*
 * Evaluates condition strings and builds display strings from Rhino script data held in
 * NativeObject trees. Paths put '>' between keys and array indexes and are resolved by
 * getJsonWithPath. devideSyntax splits a condition at top-level '&&' and '||'. ifexpressionRecur
 * then folds the parts left to right and hands each one to ifexpressionUnit. Both resolve operands
 * through interpret, which handles literals, paths, '/' concatenations and the named functions of
 * getfunctionValue.
 */
package kr.co.ralnodor.devil;

import java.net.URLEncoder;

import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class MappingSyntaxInterpreter {
    public static final String TAG = "MappingSyntaxInterpreter";
    /**
     * Key read from the current object by this_index().
     */
    public static final String WC_INDEX = "WC_INDEX";
    /**
     * Key whose value "Y" marks an item as chosen for selected_index().
     */
    public static final String WC_SELECTED = "WC_SELECTED";


    /**
     * Example: "list>0>name" reads key list, then element 0, then key name.
     */
    public static Object getJsonWithPath(Object json, String path) {
        String[] paths = path.split(">");
        return getJsonFromString(json, paths, 0);
    }


    /**
     * Walks one segment per call: object segments are keys and array segments must be digits. A
     * non-numeric array segment, or a scalar reached before the path ends, gives null.
     */
    public static Object getJsonFromString(Object json, String paths[], int depth) {
        if (json == null) return null;
        // A used-up path returns whatever value was reached, scalar or container.
        if (paths.length <= depth)  return json;

        if (json instanceof NativeObject) {
            NativeObject o = (NativeObject) json;
            return getJsonFromString(o.get(paths[depth]), paths, depth+1);

        } else if (json instanceof NativeArray) {
            NativeArray a = (NativeArray) json;
            if (paths[depth].matches("^[0-9]*$")) {
                return getJsonFromString(a.get(Integer.parseInt(paths[depth])), paths, depth+1);
            }

        }
        return null;
    }

    /**
     * 최상위 '&&', '||' 기준으로 식을 나눔
     * @param syntaxes
     * @return
     */
    public static String[] devideSyntax(String syntaxes) {
        // Parts are gathered in a ten-slot array and copied into an exactly sized result at the
        // end.
        String[] v = new String[10];
        int cnt = 0;
        if (syntaxes != null)
            syntaxes = syntaxes.trim();

        int nBracket = 0;
        int preIdx = 0;
        // Peels a leading '(' together with the last ')' up to ten times, so "((a==1))" becomes
        // "a==1".
        while(syntaxes.startsWith("(") && cnt < 10) {
            syntaxes = syntaxes.substring(1, syntaxes.lastIndexOf(")")).trim();
            cnt++;
        }
        int idx = 0;
        cnt = 0;
        char[] l = syntaxes.toCharArray();
        char preChar = 0;
        // Each part after the first keeps its operator, because preIdx is set at the first
        // operator character; "a==1 && b==2 || c" gives "a==1", "&& b==2" and "|| c". The depth
        // count skips operators inside parentheses.
        for (int k = 0; k < l.length; k++) {
            char ch = l[k];
            switch (ch) {
                case '(':
                    nBracket++;
                    break;
                case ')':
                    nBracket--;
                    break;
                case '&':
                    // '&&' 의 두 번째 '&' 는 패스
                    if (nBracket == 0) if (preChar != '&') {
                        String pre = syntaxes.substring(preIdx, k).trim();
                        if (!WildCardUtil.isEmpty(pre)) {
                            v[idx++] = pre;
                        }
                        preIdx = k;

                    }
                    break;

                case '|':
                    // '||' 의 두 번째 '|' 는 패스
                    if (nBracket == 0) if (preChar != '|') {
                        String pre = syntaxes.substring(preIdx, k).trim();
                        if (!WildCardUtil.isEmpty(pre)) {
                            v[idx++] = pre;
                        }
                        preIdx = k;
                    }
                    break;
            }
            preChar = l[k];
        }
        // The trailing part is always added, so an expression with no top-level operator yields
        // one part.
        v[idx++] = syntaxes.substring(preIdx, l.length).trim();

        String[] r = new String[idx];
        for (int i = 0; i < idx; i ++) {
            r[i] = v[i];
        }
        return r;
    }


    /**
     * Evaluates with nvl false, which is the result for an empty expression.
     */
    public static boolean ifexpression(String exp, NativeObject json) {

        long start = System.currentTimeMillis();
        boolean v = ifexpressionRecur(exp, json, false);
        long end = System.currentTimeMillis();
        return v;
    }

    public static boolean ifexpression(String exp, NativeObject json, boolean nvl) {
        long start = System.currentTimeMillis();
        boolean v = ifexpressionRecur(exp, json, nvl);
        long end = System.currentTimeMillis();
        return v;
    }

    /**
     * A single part goes straight to ifexpressionUnit. Otherwise the first part sets r and each
     * later part is applied in order. An '&&' part after a false r, or an '||' part after a true
     * r, returns r at once and skips the rest. Example: "x==1 || y==2 && z==3" with x equal to 1
     * returns true without checking z.
     */
    protected static boolean ifexpressionRecur(String expression, NativeObject json, boolean nvl) {
        String[] v = devideSyntax(expression);
        if (v != null && v.length == 1) {
            return ifexpressionUnit(v[0], json, nvl);
        } else {
            boolean r = true;
            for (int i = 0; v != null && i < v.length; i++) {
                if (i > 0) {
                    if (v[i].startsWith("&&")) {
                        if (r == false) return r;

                        if (r && ifexpressionUnit(v[i].replace("&&", "").trim(), json, nvl)) {
                            continue;
                        } else {
                            r = false;
                        }
                    } else if (v[i].startsWith("||")) {
                        if (r == true) return r;

                        if (r == false && ifexpressionUnit(v[i].replace("||", "").trim(), json, nvl)) {
                            r = true;
                        } else {
                            continue;
                        }
                    }
                } else {
                    r = ifexpressionUnit(v[i], json, nvl);
                }
            }
            return r;
        }

    }

    /**
     * nvl arrives as the answer for an empty value; any non-empty value overwrites it, and one
     * that matches none of the forms below yields false. A leading '!' inverts the final result.
     */
    public static boolean ifexpressionUnit(String value, NativeObject json, boolean nvl) {
        boolean nres = false;
        if (!WildCardUtil.isEmpty(value)) {
            if (value.startsWith("!")) {
                nres = true;
                value = value.replace("!", "");
            }
            // Both sides go through interpret and are compared as strings, so a path holding 1.0
            // equals 1 because interpret drops a zero fraction. A null left side makes '!=' true
            // and '==' false.
            int idx = value.indexOf("!=");
            if (idx >= 0) {
                String sval = value.substring(0, idx);
                String tval = value.substring(idx+2, value.length());
                sval = interpret(sval, json);
                tval = interpret(tval, json);
                if (sval == null) {
                    nvl = true;
                } else {
                    nvl = !sval.equals(tval);
                }

            } else {
                idx = value.indexOf("==");
                if (idx >= 0) {
                    String sval = value.substring(0, idx);
                    String tval = value.substring(idx+2, value.length());
                    sval = interpret(sval, json);
                    tval = interpret(tval, json);
                    if (sval == null) {
                        nvl = false;
                    } else {
                        nvl = sval.equals(tval);
                    }
                } else {
                    String sval;
                    nvl = false;
                    // empty(path) is true for null, "", "{}" or "[]"; number(path) is true for
                    // null or a digits-only string, so "12" passes but "1.5" and "-3" do not.
                    if (value.startsWith("empty")) {
                        sval = interpret(getArgument(value), json);
                        if (sval == null || sval.equals("") || sval.equals("{}") || sval.equals("[]")) {
                            nvl = true;
                        }
                    } else if (value.startsWith("number")) {
                        sval = interpret(getArgument(value), json);
                        if (sval == null || sval.matches("[0-9]+")) {
                            nvl = true;
                        }
                    } else if (value.startsWith("EQ")) {
                        // The numeric tests take a path or function and a literal threshold, split
                        // at ','. Thousand separators are stripped from the value, and a null or
                        // empty value counts as 0: GT(price,1000) with price "1,500" compares 1500
                        // > 1000 and is true. A non-numeric value or threshold throws
                        // NumberFormatException.
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval == bval) {
                            nvl = true;
                        }
                    } else if (value.startsWith("NE")) {
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval != bval) {
                            nvl = true;
                        }
                    } else if (value.startsWith("LT")) {
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval < bval) {
                            nvl = true;
                        }
                    } else if (value.startsWith("GT")) {
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval > bval) {
                            nvl = true;
                        }
                    } else if (value.startsWith("LE")) {
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval <= bval) {
                            nvl = true;
                        }
                    } else if (value.startsWith("GE")) {
                        String[] t = getArgument(value).split(",");
                        sval = interpret(t[0], json);
                        float fval = 0;
                        if(sval != null && sval.equals("") == false) fval = Float.parseFloat(sval.replaceAll(",", ""));
                        float bval = Float.parseFloat(t[1]);
                        if (fval >= bval) {
                            nvl = true;
                        }
                    }
                }
            }
        }
        if (nres) return !nvl;

        return nvl;

    }

    /**
     * ifexpress 에서 () 의 값.
     * @param value
     * @return
     */
    public static String getArgument(String value) {
        // Takes the text between the first '(' and the last ')', so "GT(len(list),3)" gives
        // "len(list),3", whose first piece interpret then evaluates as a function.
        return value.substring(value.indexOf("(")+1, value.lastIndexOf(")"));
    }

    public static String interpret(String value, NativeObject json) {
        value = value.trim();
        // Forms are checked in order: true or false, a quoted literal with every quote removed, a
        // '/' concatenation, a digits-only number, a function call, then a data path; an
        // unresolved path gives null.
        if ("true".equals(value) || "false".equals(value)) return value;
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.replaceAll("'", "");
        } else if (value.startsWith("/")) {
            // Pieces are split at '+', so a literal cannot contain '+'. Example: "/'Total
            // '+count+' items'" with count "3" gives "Total 3 items".
            String[] chunck = value.replaceFirst("/", "").split("\\+");
            String ret = "";
            for (int i = 0; i < chunck.length; i++) {
                chunck[i] = chunck[i].trim();
                if (chunck[i].startsWith("'")) {
                    chunck[i] = chunck[i].replaceAll("'", "");
                    // A '%' literal is appended only while the text built so far is all digits:
                    // "/rate+'%'" gives "15%" for rate "15" but "1.5" for rate "1.5".
                    if (chunck[i].equals("%")) {
                        if (ret.matches("^[0-9]*$")) {
                            ret += chunck[i];
                        }
                    } else {
                        ret += chunck[i];
                    }

                } else if (chunck[i].contains("(")) {
                    // A function that gives null, such as comma() of a missing path, adds nothing too.
                    String function = getfunctionValue(chunck[i], json);
                    if (function != null) ret += function;
                } else {
                    Object o = getJsonWithPath(json, chunck[i]);
                    if (o instanceof String) {
                        ret += (String) o;
                    } else if (o != null) {
                        // Values are appended raw here, so a Double 3.0 gives "3.0", unlike the
                        // single-path case below.
                        ret += o;
                    }
                }
            }
            return ret;
        } else if (value.matches("[0-9]+")) {
            return value;
        } else if (value.contains("(")) { // 인터프리터로..
            return getfunctionValue(value, json);
        } else {
            Object o = getJsonWithPath(json, value);
            if (o instanceof String) {
                return (String)o;
            } else if (o instanceof Double) {
                // Whole doubles lose their fraction: 3.0 gives "3", while 2.5 stays "2.5".
                double numberic = ((Double)o).doubleValue();
                int integerValue = (int)numberic;
                if (numberic - integerValue == 0) return String.valueOf(integerValue);
                else return String.valueOf(o);
            } else if (o != null) {
                return String.valueOf(o);
            }
            return null;
        }
    }

    public static String getfunctionValue(String v, NativeObject json) {
        // The name is the text before the first '(' and the parameters are the rest with every ')'
        // removed; an unknown name returns null.
        String[] ret = v.split("\\(");
        String funcName = ret[0];
        String paramStr = ret[1].replaceAll("\\)", "");
        if (funcName.equals("comma")) {
            Object data = getJsonWithPath(json, paramStr);
            if (data != null) return commaInEvery3Digit(String.valueOf(data));
        } else if (funcName.equals("len")) {
            NativeArray obj = (NativeArray)getJsonWithPath(json, paramStr);
            if (obj == null) return "0";
            return String.valueOf(obj.getLength());
        } else if (funcName.equals("replace")) {
            // The regex and replacement go through interpret, so replace(phone,'-','') strips
            // dashes, and a missing original gives "". Parameters are split at ',', so neither may
            // contain a comma.
            String[] params = paramStr.split(",");
            String original = (String)getJsonWithPath(json, params[0]);
            String regex = interpret(params[1], json);
            String replace = interpret(params[2], json);
            if (original != null) return original.replaceAll(regex, replace);
            else return "";
        } else if (funcName.equals("selected_index")) {
            // Returns the 1-based position of the first item whose WC_SELECTED is "Y", or 1 when
            // none is selected or the path is missing.
            NativeArray obj = (NativeArray)getJsonWithPath(json, paramStr);
            int index = 0;
            for (int i = 0; obj != null && i < obj.getLength(); i ++) {
                NativeObject oo = (NativeObject)obj.get(i);
                if ("Y".equals(JevilUtil.getString(oo, WC_SELECTED))) {
                    index = i;
                    break;
                }
            }
            return String.valueOf(index +1);
        } else if (funcName.equals("this_index")) {
            return JevilUtil.getString(json, WC_INDEX);
        } else if (funcName.equals("enc")) {
            // Encodes the path value as UTF-8 unless a second parameter names another charset; a
            // missing value or an encoding failure gives "".
            String params[] = paramStr.split(",");
            String original = (String)getJsonWithPath(json, params[0]);
            String format = "utf-8";
            if (params.length > 1) {
                format = params[1].replaceAll("'", "");
            }
            if (original != null) {
                try {
                    return URLEncoder.encode(original, format);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
        return null;
    }

    /**
     * Puts a comma before every third character counted from the right, never at the front:
     * "1234567" gives "1,234,567" and "-1234" gives "-1,234". Text that already has a comma comes
     * back unchanged.
     */
    public static String commaInEvery3Digit(String pre) {
        if (pre == null) return null;
        if (pre.contains(",")) return pre;

        boolean isSign = pre.startsWith("-");
        String post = "";

        int i = 1; //세자리수마다 콤마를 찍기 위한 변수
        if (isSign) pre = pre.replace("-", "");

        for (int k = pre.length() - 1; k >= 0; k--) {
            post = pre.charAt(k) + post;
            if (i % 3 == 0 && k != 0) post = "," + post; //3자리마다 콤마를 추가한다
            i++;
        }
        if (isSign) post = "-" +post;
        return post;
    }
}
