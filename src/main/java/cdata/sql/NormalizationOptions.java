package cdata.sql;

/** The rewrites a statement may undergo before it runs. */
public enum NormalizationOptions {
    Criteria,
    Distinct,
    DummyTable,
    FixUniqueAlias,
    MinimizeIsnullKeyColumn,
    ReplaceOrLogicalOperatorWithInClause,
    TransformMaxFunction,
    TransformMinFunction
}
