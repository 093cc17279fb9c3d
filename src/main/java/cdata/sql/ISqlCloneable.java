package cdata.sql;

/** A model node that copies itself (deeply, unless the class says otherwise). */
public interface ISqlCloneable {
    Object clone();
}
