package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides HTML character entity decoding and encoding. This class contains
 * the HTML character entity substitution data, and provides public methods
 * that perform escaping as well as unescaping.
 */
public abstract class HtmlEntities {

    /**
     * Lookup table of HTML 4 character entities. Each entry contains the
     * entity name, the decimal code and the hexadecimal Unicode value.
     */
    private static final String[] ISO8859_1_ARRAY = {
        "nbsp   #160 00A0",     // no-break space
        "iexcl  #161 00A1",     // inverted exclamation mark
        "cent   #162 00A2",     // cent sign
        "pound  #163 00A3",     // pound sterling sign
        "curren #164 00A4",     // general currency sign
        "yen    #165 00A5",     // yen sign
        "brvbar #166 00A6",     // (broken vertical bar)
        "sect   #167 00A7",     // section sign
        "uml    #168 00A8",     // umlaut (dieresis)
        "copy   #169 00A9",     // copyright sign
        "ordf   #170 00AA",     // ordinal indicator, feminine
        "laquo  #171 00AB",     // angle quotation mark, left
        "not    #172 00AC",     // not sign
        "shy    #173 00AD",     // soft hyphen
        "reg    #174 00AE",     // registered sign
        "macr   #175 00AF",     // macron
        "deg    #176 00B0",     // degree sign
        "plusmn #177 00B1",     // plus-or-minus sign
        "sup2   #178 00B2",     // superscript two
        "sup3   #179 00B3",     // superscript three
        "acute  #180 00B4",     // acute accent
        "micro  #181 00B5",     // micro sign
        "para   #182 00B6",     // pilcrow (paragraph sign)
        "middot #183 00B7",     // middle dot
        "cedil  #184 00B8",     // cedilla
        "sup1   #185 00B9",     // superscript one
        "ordm   #186 00BA",     // ordinal indicator, masculine
        "raquo  #187 00BB",     // angle quotation mark, right
        "frac14 #188 00BC",     // fraction one-quarter
        "frac12 #189 00BD",     // fraction one-half
        "frac34 #190 00BE",     // fraction three-quarters
        "iquest #191 00BF",     // inverted question mark
        "Agrave #192 00C0",     // capital A, grave accent
        "Aacute #193 00C1",     // capital A, acute accent
        "Acirc  #194 00C2",     // capital A, circumflex accent
        "Atilde #195 00C3",     // capital A, tilde
        "Auml   #196 00C4",     // capital A, dieresis or umlaut mark
        "Aring  #197 00C5",     // capital A, ring
        "AElig  #198 00C6",     // capital AE diphthong (ligature)
        "Ccedil #199 00C7",     // capital C, cedilla
        "Egrave #200 00C8",     // capital E, grave accent
        "Eacute #201 00C9",     // capital E, acute accent
        "Ecirc  #202 00CA",     // capital E, circumflex accent
        "Euml   #203 00CB",     // capital E, dieresis or umlaut mark
        "Igrave #204 00CC",     // capital I, grave accent
        "Iacute #205 00CD",     // capital I, acute accent
        "Icirc  #206 00CE",     // capital I, circumflex accent
        "Iuml   #207 00CF",     // capital I, dieresis or umlaut mark
        "ETH    #208 00D0",     // capital Eth, Icelandic
        "Ntilde #209 00D1",     // capital N, tilde
        "Ograve #210 00D2",     // capital O, grave accent
        "Oacute #211 00D3",     // capital O, acute accent
        "Ocirc  #212 00D4",     // capital O, circumflex accent
        "Otilde #213 00D5",     // capital O, tilde
        "Ouml   #214 00D6",     // capital O, dieresis or umlaut mark
        "times  #215 00D7",     // multiply sign
        "Oslash #216 00D8",     // capital O, slash
        "Ugrave #217 00D9",     // capital U, grave accent
        "Uacute #218 00DA",     // capital U, acute accent
        "Ucirc  #219 00DB",     // capital U, circumflex accent
        "Uuml   #220 00DC",     // capital U, dieresis or umlaut mark
        "Yacute #221 00DD",     // capital Y, acute accent
        "THORN  #222 00DE",     // capital THORN, Icelandic
        "szlig  #223 00DF",     // small sharp s, German (sz ligature)
        "agrave #224 00E0",     // small a, grave accent
        "aacute #225 00E1",     // small a, acute accent
        "acirc  #226 00E2",     // small a, circumflex accent
        "atilde #227 00E3",     // small a, tilde
        "auml   #228 00E4",     // small a, dieresis or umlaut mark
        "aring  #229 00E5",     // small a, ring
        "aelig  #230 00E6",     // small ae diphthong (ligature)
        "ccedil #231 00E7",     // small c, cedilla
        "egrave #232 00E8",     // small e, grave accent
        "eacute #233 00E9",     // small e, acute accent
        "ecirc  #234 00EA",     // small e, circumflex accent
        "euml   #235 00EB",     // small e, dieresis or umlaut mark
        "igrave #236 00EC",     // small i, grave accent
        "iacute #237 00ED",     // small i, acute accent
        "icirc  #238 00EE",     // small i, circumflex accent
        "iuml   #239 00EF",     // small i, dieresis or umlaut mark
        "eth    #240 00F0",     // small eth, Icelandic
        "ntilde #241 00F1",     // small n, tilde
        "ograve #242 00F2",     // small o, grave accent
        "oacute #243 00F3",     // small o, acute accent
        "ocirc  #244 00F4",     // small o, circumflex accent
        "otilde #245 00F5",     // small o, tilde
        "ouml   #246 00F6",     // small o, dieresis or umlaut mark
        "divide #247 00F7",     // divide sign
        "oslash #248 00F8",     // small o, slash
        "ugrave #249 00F9",     // small u, grave accent
        "uacute #250 00FA",     // small u, acute accent
        "ucirc  #251 00FB",     // small u, circumflex accent
        "uuml   #252 00FC",     // small u, dieresis or umlaut mark
        "yacute #253 00FD",     // small y, acute accent
        "thorn  #254 00FE",     // small thorn, Icelandic
        "yuml   #255 00FF",     // small y, dieresis or umlaut mark

        "fnof     #402 0192",   // f with hook = function = florin
        "Alpha    #913 0391",   // Alpha
        "Beta     #914 0392",   // Beta
        "Gamma    #915 0393",   // Gamma
        "Delta    #916 0394",   // Delta
        "Epsilon  #917 0395",   // Epsilon
        "Zeta     #918 0396",   // Zeta
        "Eta      #919 0397",   // Eta
        "Theta    #920 0398",   // Theta
        "Iota     #921 0399",   // Iota
        "Kappa    #922 039A",   // Kappa
        "Lambda   #923 039B",   // Lambda
        "Mu       #924 039C",   // Mu
        "Nu       #925 039D",   // Nu
        "Xi       #926 039E",   // Xi
        "Omicron  #927 039F",   // Omicron
        "Pi       #928 03A0",   // Pi
        "Rho      #929 03A1",   // Rho
        "Sigma    #931 03A3",   // Sigma
        "Tau      #932 03A4",   // Tau
        "Upsilon  #933 03A5",   // Upsilon
        "Phi      #934 03A6",   // Phi
        "Chi      #935 03A7",   // Chi
        "Psi      #936 03A8",   // Psi
        "Omega    #937 03A9",   // Omega
        "alpha    #945 03B1",   // alpha
        "beta     #946 03B2",   // beta
        "gamma    #947 03B3",   // gamma
        "delta    #948 03B4",   // delta
        "epsilon  #949 03B5",   // epsilon
        "zeta     #950 03B6",   // zeta
        "eta      #951 03B7",   // eta
        "theta    #952 03B8",   // theta
        "iota     #953 03B9",   // iota
        "kappa    #954 03BA",   // kappa
        "lambda   #955 03BB",   // lambda
        "mu       #956 03BC",   // mu
        "nu       #957 03BD",   // nu
        "xi       #958 03BE",   // xi
        "omicron  #959 03BF",   // omicron
        "pi       #960 03C0",   // pi
        "rho      #961 03C1",   // rho
        "sigmaf   #962 03C2",   // sigmaf
        "sigma    #963 03C3",   // sigma
        "tau      #964 03C4",   // tau
        "upsilon  #965 03C5",   // upsilon
        "phi      #966 03C6",   // phi
        "chi      #967 03C7",   // chi
        "psi      #968 03C8",   // psi
        "omega    #969 03C9",   // omega
        "thetasym #977 03D1",   // theta symbol
        "upsih    #978 03D2",   // Greek upsilon with hook symbol
        "piv      #982 03D6",   // pi symbol

        "bull     #8226 2022",  // bullet = black small circle
        "hellip   #8230 2026",  // horizontal ellipsis = three dot leader
        "prime    #8242 2032",  // prime = minutes = feet
        "Prime    #8243 2033",  // double prime = seconds = inches
        "oline    #8254 203E",  // overline = spacing overscore
        "frasl    #8260 2044",  // fraction slash
        "weierp   #8472 2118",  // script capital P = power set = Weierstrass p
        "image    #8465 2111",  // blackletter capital I = imaginary part
        "real     #8476 211C",  // blackletter capital R = real part symbol
        "trade    #8482 2122",  // trade mark sign
        "alefsym  #8501 2135",  // alef symbol = first transfinite cardinal
        "larr     #8592 2190",  // leftwards arrow
        "uarr     #8593 2191",  // upwards arrow
        "rarr     #8594 2192",  // rightwards arrow
        "darr     #8595 2193",  // downwards arrow
        "harr     #8596 2194",  // left right arrow
        "crarr    #8629 21B5",  // downwards arrow with corner leftwards
        "lArr     #8656 21D0",  // leftwards double arrow
        "uArr     #8657 21D1",  // upwards double arrow
        "rArr     #8658 21D2",  // rightwards double arrow
        "dArr     #8659 21D3",  // downwards double arrow
        "hArr     #8660 21D4",  // left right double arrow
        "forall   #8704 2200",  // for all
        "part     #8706 2202",  // partial differential
        "exist    #8707 2203",  // there exists
        "empty    #8709 2205",  // empty set = null set
        "nabla    #8711 2207",  // nabla = backward difference
        "isin     #8712 2208",  // element of
        "notin    #8713 2209",  // not an element of
        "ni       #8715 220B",  // contains as member
        "prod     #8719 220F",  // n-ary product = product sign
        "sum      #8721 2211",  // n-ary summation
        "minus    #8722 2212",  // minus sign
        "lowast   #8727 2217",  // asterisk operator
        "radic    #8730 221A",  // square root = radical sign
        "prop     #8733 221D",  // proportional to
        "infin    #8734 221E",  // infinity
        "ang      #8736 2220",  // angle
        "and      #8743 2227",  // logical and = wedge
        "or       #8744 2228",  // logical or = vee
        "cap      #8745 2229",  // intersection = cap
        "cup      #8746 222A",  // union = cup
        "int      #8747 222B",  // integral
        "there4   #8756 2234",  // therefore
        "sim      #8764 223C",  // tilde operator = varies with = similar to
        "cong     #8773 2245",  // approximately equal to
        "asymp    #8776 2248",  // almost equal to = asymptotic to
        "ne       #8800 2260",  // not equal to
        "equiv    #8801 2261",  // identical to
        "le       #8804 2264",  // less-than or equal to
        "ge       #8805 2265",  // greater-than or equal to
        "sub      #8834 2282",  // subset of
        "sup      #8835 2283",  // superset of
        "nsub     #8836 2284",  // not a subset of
        "sube     #8838 2286",  // subset of or equal to
        "supe     #8839 2287",  // superset of or equal to
        "oplus    #8853 2295",  // circled plus = direct sum
        "otimes   #8855 2297",  // circled times = vector product
        "perp     #8869 22A5",  // up tack = orthogonal to = perpendicular
        "sdot     #8901 22C5",  // dot operator
        "lceil    #8968 2308",  // left ceiling = APL upstile
        "rceil    #8969 2309",  // right ceiling
        "lfloor   #8970 230A",  // left floor = APL downstile
        "rfloor   #8971 230B",  // right floor
        "lang     #9001 2329",  // left-pointing angle bracket = bra
        "rang     #9002 232A",  // right-pointing angle bracket = ket
        "loz      #9674 25CA",  // lozenge

        "spades   #9824 2660",  // black spade suit
        "clubs    #9827 2663",  // black club suit = shamrock
        "hearts   #9829 2665",  // black heart suit = valentine
        "diams    #9830 2666",  // black diamond suit

        "quot    #34   0022",   // quotation mark = APL quote
        "amp     #38   0026",   // ampersand
        "lt      #60   003C",   // less-than sign
        "gt      #62   003E",   // greater-than sign

        "OElig   #338  0152",   // latin capital ligature OE
        "oelig   #339  0153",   // latin small ligature oe
        "Scaron  #352  0160",   // latin capital letter S with caron
        "Yuml    #376  0178",   // latin capital letter Y with diaeresis
        "circ    #710  02C6",   // modifier letter circumflex accent
        "tilde   #732  02DC",   // small tilde
        "ensp    #8194 2002",   // en space
        "emsp    #8195 2003",   // em space
        "thinsp  #8201 2009",   // thin space
        "zwnj    #8204 200C",   // zero width non-joiner
        "zwj     #8205 200D",   // zero width joiner
        "lrm     #8206 200E",   // left-to-right mark
        "rlm     #8207 200F",   // right-to-left mark
        "ndash   #8211 2013",   // en dash
        "mdash   #8212 2014",   // em dash
        "lsquo   #8216 2018",   // left single quotation mark
        "rsquo   #8217 2019",   // right single quotation mark
        "sbquo   #8218 201A",   // single low-9 quotation mark
        "ldquo   #8220 201C",   // left double quotation mark
        "rdquo   #8221 201D",   // right double quotation mark
        "bdquo   #8222 201E",   // double low-9 quotation mark
        "dagger  #8224 2020",   // dagger
        "Dagger  #8225 2021",   // double dagger
        "permil  #8240 2030",   // per mille sign
        "lsaquo  #8249 2039",   // single left-pointing angle quotation mark
        "rsaquo  #8250 203A",   // single right-pointing angle quotation mark
        "euro    #8364 20AC",   // euro sign
    };

    /**
     * Map&lt;Character, String&gt; of characters to their HTML entity names.
     * Populated from <code>ISO8859_1_ARRAY</code>.
     */
    private static final Map codeToName = new HashMap();

    /**
     * Map&lt;String, Character&gt; of HTML entity names and decimal
     * references (such as <code>#160</code>) to their characters.
     * Populated from <code>ISO8859_1_ARRAY</code>.
     */
    private static final Map nameToCode = new HashMap();

    /**
     * Fills both lookup maps from the entity table.
     */
    static {

        // Load the ISO8859_1_ARRAY.
        for (int i = 0; i < ISO8859_1_ARRAY.length; ++i) {
            // Each entry splits on runs of whitespace into name, decimal reference and hex code.
            // For example, "nbsp   #160 00A0" gives "nbsp", "#160" and "00A0".
            String columns[] = ISO8859_1_ARRAY[i].split("[\\s]++");
            // The character comes from the hex column, so the decimal column is used only as a
            // lookup key and is never checked against it.
            int code = Integer.parseInt(columns[2], 16);
            Character ch = (char) code;
            nameToCode.put(columns[0], ch);
            // Decimal references are stored with their leading '#', so "&#160;" unescapes the same
            // as "&nbsp;". Hex references such as "&#xA0;" and numbers not in the table are not
            // recognised.
            nameToCode.put(columns[1], ch);
            // If two entries ever shared a code, the later name would win here for escaping, while
            // both names would still unescape.
            codeToName.put(ch, columns[0]);
        }
    }

    /**
     * Unescapes HTML/XML character entities found in the String. The HTML
     * character entity references start with an ampersand (&amp;) and end with
     * a semicolon (;).
     * <pre>
     * Some entities found in the text and their value:
     *     &amp;amp;   =  &amp;
     *     &amp;lt;    =  &lt;
     *     &amp;gt;    =  &gt;
     *     &amp;quot;  =  &quot;
     *     &amp;auml;  =  ä
     * </pre>
     *
     * @param str the String to unescape.
     * @return the unescaped string.
     */
    public static String unescape(String str) {
        // Characters outside any recognised entity are copied one by one, so text without '&'
        // comes back unchanged.
        StringBuilder result = new StringBuilder();
        int seppos = 0;
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            char ch = str.charAt(i);
            if (ch != '&') {
                // Normal copy, continue.
            } else if ((seppos = str.indexOf(';', i)) < 0) {
                // Ah, let it be. Doesn't look like an entity.
            } else {
                // Lookups are case-sensitive. "Auml" and "auml" give different characters, and
                // "AMP" is not recognised.
                Character chr = (Character) nameToCode.get(
                        str.substring(i + 1, seppos)
                );
                if (chr != null) {
                    // Found a match, copy the character value.
                    result.append(chr.charValue());
                    // Jumps to the ';' so the loop's increment resumes just after the entity. Only
                    // one level is decoded: "&amp;lt;" becomes "&lt;", not "<".
                    i = seppos;
                    continue;
                } else {
                    // Found no match. Just continue as usual.
                }
            }
            // Reached for plain characters, for '&' with no later ';', and for unknown names. In
            // each case the character is copied as it is.
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Escapes all HTML 4 character entities in the String, except that the
     * less-than and greater-than signs (&lt;&gt;) are left unchanged.
     * <p>
     *
     * @param str the String to escape.
     * @return the escaped string.
     */
    public static String escapeBasic(String str) {
        StringBuilder result = new StringBuilder();
        char chars[] = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Characters are looked up one UTF-16 unit at a time. Only those in the table are
            // escaped, and everything else, including surrogate pairs, is copied as it is.
            String name = (String) codeToName.get(chars[i]);
            // '&' and '"' are still escaped here, so only '<' and '>' survive as markup. For
            // example, "a<b & c" becomes "a<b &amp; c".
            if (name != null
                    && !name.equals("gt")
                    && !name.equals("lt")) {
                // Always emits the named form, never the decimal one, so a non-breaking space
                // becomes "&nbsp;".
                result.append('&').append(name).append(';');
            } else {
                result.append(chars[i]);
            }
        }
        return result.toString();
    }

    /**
     * Escapes all HTML 4 character entities in the String, including
     * &lt;, &gt;, &amp; and &quot;.
     * <p>
     * For example: <tt>"bread" & "butter"</tt> => <tt>&amp;quot;bread&amp;quot; &amp;amp;
     * &amp;quot;butter&amp;quot;</tt>. Note that the apostrophe escape
     * (&amp;apos;) is not in the table and so is not produced.
     * </p>
     *
     * @param str the String to escape.
     * @return the escaped string
     */
    public static String escapeAll(String str) {
        StringBuilder result = new StringBuilder();
        char chars[] = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            String name = (String) codeToName.get(chars[i]);
            // Every table character is escaped, so unescape returns this output to the input,
            // because each name emitted here maps back to its character.
            if (name != null) {
                result.append('&').append(name).append(';');
            } else {
                result.append(chars[i]);
            }
        }
        return result.toString();
    }
}
