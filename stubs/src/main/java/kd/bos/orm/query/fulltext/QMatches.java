// Stand-in of the host platform (not the real one): full-text match conditions.
package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

public class QMatches {
    /** Matches when any text is contained (ignoring case) in any of the fields; an entry may list "a,b". */
    public static QFilter ftlike(String[] texts, String[] fields) {
        return new QFilter(String.join(",", fields), "ftlike", texts);
    }
}
