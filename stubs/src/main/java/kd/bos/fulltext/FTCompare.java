// Stand-in for the platform's full-text comparisons, as the in-memory index evaluates them (see FullTextQuery).
package kd.bos.fulltext;

public enum FTCompare {
    /** equal to one of the values */
    EQ,
    /** greater than a value */
    GT,
    /** less than a value */
    LT,
    /** equal to one of the values */
    IN,
    /** the field holds a value */
    NOTNULL,
    /** the text contains one of the whitespace-separated terms of a value, ignoring case */
    MATCH,
    /** the text contains a value as a whole, ignoring case */
    MATCH_PHRASE,
    /** the whole text matches a value as a pattern ('*' any run, '?' one character), ignoring case */
    WILDCARD
}
