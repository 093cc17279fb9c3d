/*
 * Lists the comparison kinds a condition can use, plus NONE and CUSTOM.
 */
package cdata.sql;

public enum ComparisonType {
   NONE,
   EQUAL,
   BIGGER_EQUAL,
   BIGGER,
   SMALLER_EQUAL,
   SMALLER,
   NOT_EQUAL,
   IS_NOT,
   IS,
   FALSE,
   TRUE,
   LIKE,
   IN,
   NOT_IN,
   CONTAINS,
   DISTINCT_FROM,
   NOT_DISTINCT_FROM,
   CUSTOM;
}
