/*
 * Helpers that turn error records and arbitrary throwables into the driver's exception types, and
 * that read or change the recovery behavior attached to them. Creation methods run through
 * refineDriverException, which merges an optional inner exception with an ErrorRecord, and then
 * tag the result with an ErrorBehavior such as Retry or RefreshOAuth. The is and as queries judge
 * a DriverException by its behavior object and any other throwable by its class. Retry settings
 * live either in a Retry behavior's fields or in a RetryableException, and the getters, setters
 * and applyRetryConfig check which one they hold. toSqlException separately maps a record's code
 * to a category number and an SQL state.
 */
package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorBehavior;
import cdata.sql.ErrorCodes;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

public
 class DriverErrors
 {
    /**
     * Takes the first non-empty code from three places: the record's exception.code property, then
     * a DriverException's first exception.code property, then a CodedException's own getCode. A
     * DriverException without the property therefore still falls through to getCode. Returns the
     * empty string, never null, when a null record and a null e leave nothing.
     */
    public 
 static String errorCode(ErrorRecord record, Throwable e) {
        // Same property key that getErrorCode reads from a DriverException.
        String errorCodeKey = "exception.code";

        String code
            = (null == record)
            ? null
            : record.findProperty(errorCodeKey);

        if (StringUtils.isNullOrEmpty(code) && e instanceof DriverException) {
            code = ((DriverException)e).findFirstProperty(errorCodeKey);
        }

        if (StringUtils.isNullOrEmpty(code) && e instanceof CodedException) {
            code = ((CodedException)e).getCode();
        }

        return StringUtils.defaultIfEmpty(code, "");
    }

    /**
     * Prefers the record's message, then the text from messageOf(e), and returns the empty string
     * when both are missing or both inputs are null.
     */
    public 
 static String errorMessage(ErrorRecord record, Throwable e) {
        String message
            = (null == record)
            ? null
            : record.message();

        if (StringUtils.isNullOrEmpty(message) && null != e) {
            message = StringUtils.messageOf(e);
        }

        return StringUtils.defaultIfEmpty(message, "");
    }

    /**
     * Maps record.code() to an error category and an SQL state. Returns null when no state can be
     * found, in the SQL_MISSING_COLUMNS and default branches. The record must not be null.
     */
    public 
 static SqlErrorInfo toSqlException(ErrorRecord record, Exception innerException) {
        SqlErrorInfo sqlInfo = null;
        // The reported vendor code starts as record.code() and is replaced by record.vendorCode()
        // when that is nonzero. Example: code 5 with vendor code 0 reports 5; with vendor code
        // 1205 it reports 1205.
        int vendorCode = record.code();
        final int code = record.vendorCode();

        if (code != 0) {
            vendorCode = code;
        }
        // The switch always uses record.code(), even when a vendor code replaced vendorCode above.
        int sourceCode = record.code();

        String sqlState = null;
        // Category number passed to SqlErrorInfo; each branch that does not return sets it before
        // use.
        int kind;
        switch (sourceCode) {
            // Untrusted TLS server gives kind 7 with the connection-establishment state 08001.
            case ErrorCodes.TLS_SERVER_UNTRUSTED:
                {
                    kind = 7;
                    sqlState = "08001";
                    break;
                }
            // These OAuth and connection-configuration codes share kind 1 and state 08001.
            case ErrorCodes.OAUTH_DECRYPT_FAILED:
            case ErrorCodes.OAUTH_MISSING_CLIENT_INFO:
            case ErrorCodes.OAUTH_MISSING_PROP:
            case ErrorCodes.OAUTH_INVALID_PROP:
            case ErrorCodes.CORE_CONNECTION_CONFIG:
                kind = 1;
                sqlState = "08001";
                break;
            // Kind 8 either way. With exception.required_columns present, the fixed state 07007 is
            // used; otherwise the record's exception.sqlstate is used, and null is returned only
            // when that is empty too.
            case ErrorCodes.SQL_MISSING_COLUMNS:
                if (StringUtils.isNullOrEmpty(
                        record.findProperty("exception.required_columns")))
                    {
                        kind = 8;
                        sqlState = record.findProperty("exception.sqlstate");
                    }
                else
                    {
                        kind = 8;
                        sqlState = "07007";
                    }

                if (StringUtils.isNullOrEmpty(sqlState))
                    return null;
                break;
            // These authentication failures map to kind 2 and state 42506.
            case ErrorCodes.TCP_AUTH_FAILED:
            case ErrorCodes.OAUTH_NO_ACCESS_TOKEN:
            case ErrorCodes.OAUTH_TOKEN_EXPIRED:
            case ErrorCodes.HTTP_AUTH_FAILED:
                {
                    kind = 2;
                    sqlState = "42506";
                    break;
                }
            // Any other code uses the record's exception.sqlstate as kind 10, falls back to
            // exception.server_sqlstate as kind 9, and returns null when both are empty. Example:
            // a record holding only a server state yields kind 9 with that state.
            default:
                {
                    kind = 10;

                    sqlState = record.findProperty("exception.sqlstate");

                    if (StringUtils.isNullOrEmpty(sqlState)) {
                        kind = 9;
                        sqlState = record.findProperty(
                            "exception.server_sqlstate"
                            );
                    }

                    if (StringUtils.isNullOrEmpty(sqlState)) {
                        return null;
                    }
                    break;
                }
            }

        String message
            = record.format(false);

        sqlInfo
            = new SqlErrorInfo(
                kind,
                sqlState,
                vendorCode,
                message
                );
        return sqlInfo;
    }

    
/**
 * Creates a DriverException from the given ErrorRecord.
 * 
 */
 public static DriverException toDriverException(ErrorRecord record) {
        return new DriverException(record);
    }

    
/**
 * Creates a DriverException with the Retry error behavior and no retry
 * configuration.
 * 
 */
 public static DriverException createDriverException(ErrorRecord record) {
        return createRetryException(record, null, null);
    }

    /**
     * This form also tags the result Retry, exactly as createRetryException with no rule.
     */
    public 
 static DriverException createDriverException(
                ErrorRecord record,
                Exception innerException
                )
    {
        return
            createRetryException(
                record,
                null, // matchedRetryConfig
                innerException
                );
    }

    
/**
 * Creates a new DriverException with an error behavior as Retry.
 * 
 */
 public static DriverException toRetryException(
                ErrorRecord record,
                RetryRule matchedRetryConfig
                )
    {
        return
            createRetryException(
                record,
                matchedRetryConfig,
                null
                );
    }

    /**
     * Shared path for the Retry creators: merges the inner exception with the record, tags the
     * result with a Retry behavior, then copies in the rule's settings if one was given.
     */
    public 
 static DriverException createRetryException(
                ErrorRecord record,
                RetryRule matchedRetryConfig,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        // A new Retry instance is made on each call, so later changes to its fields affect only
        // this exception.
        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.Retry()
                    );

        // Without a rule the Retry behavior keeps whatever values its constructor sets.
        if (null != matchedRetryConfig) {
            applyRetryConfig(ex, matchedRetryConfig);
        }

        return ex;
    }

    /**
     * Tags the error RefreshCredential, the behavior that isRefreshCredential and
     * asRefreshCredentialError look for.
     */
    public 
 static DriverException createRefreshCredentialError(ErrorRecord record) {
        return createRefreshCredentialError(record, null);
    }

    public 
 static DriverException createRefreshCredentialError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.RefreshCredential()
                    );

        return ex;
    }

    /**
     * Tags the error RefreshOAuth, matched by isRefreshOAuth and asRefreshOAuthError.
     */
    public 
 static DriverException createRefreshOAuthError(ErrorRecord record) {
        return createRefreshOAuthError(record, null);
    }

    public 
 static DriverException createRefreshOAuthError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.RefreshOAuth()
                    );

        return ex;
    }

    /**
     * Tags the error RefreshCredentialFile, matched by isRefreshCredentialFile and
     * asRefreshCredentialFileError.
     */
    public 
 static DriverException createRefreshCredentialFileError(
                ErrorRecord record
                )
    {
        return
            createRefreshCredentialFileError(
                record,
                null
                );
    }

    public 
 static DriverException createRefreshCredentialFileError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.RefreshCredentialFile()
                    );

        return ex;
    }

    /**
     * Tags the error Unsupported, matched by isUnsupported and asUnsupportedError.
     */
    public 
 static DriverException createUnsupportedError(ErrorRecord record) {
        return createUnsupportedError(record, null);
    }

    public 
 static DriverException createUnsupportedError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.Unsupported()
                    );

        return ex;
    }

    public 
 static DriverException createGenericError(ErrorRecord record) {
        return createGenericError(record, /*innerException*/null);
    }

    /**
     * Sets no behavior of its own: the result is exactly what refineDriverException returns.
     */
    public 
 static DriverException createGenericError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException ex
            = refineDriverException(innerException, record);

        return ex;
    }

    /**
     * Tags the error KeyNotFound, matched by isKeyNotFound and asKeyNotFoundError.
     */
    public 
 static DriverException createKeyNotFoundError(ErrorRecord record) {
        return createKeyNotFoundError(record, /*innerException*/null);
    }

    public 
 static DriverException createKeyNotFoundError(
                ErrorRecord record,
                Exception innerException
                )
    {
        DriverException innerError
            = refineDriverException(innerException, record);

        DriverException ex
            = innerError
                .setBehavior(
                    new ErrorBehavior.KeyNotFound()
                    );

        return ex;
    }

    /**
     * Same as toDriverException(ErrorRecord).
     */
    public 
 static DriverException toDriverException2(ErrorRecord record) {
        return toDriverException(record);
    }

    /**
     * Same as createGenericError with an inner exception.
     */
    public 
 static DriverException createGenericError2(
        ErrorRecord record,
        Exception innerException
        )
    {
        return createGenericError(record, innerException);
    }

    // Conversion helpers

    
/**
 * Returns the given throwable if it is a CodedException, otherwise refines it
 * into a DriverException.
 */
 public static CodedException toCodedException(Throwable e, ErrorRecord record)
    {
        if (e instanceof CodedException) {
            return (CodedException)e;
        } else {
            return DriverException.refine(e, record);
        }
    }

    /**
     * Always builds a new DriverException from the record.
     */
    public static CodedException toCodedException(ErrorRecord record)
    {
        return toDriverException(record);
    }

    /**
     * Builds a record from e alone; if e is already a CodedException, that record is ignored and e
     * is returned.
     */
    public 
 static CodedException toCodedException(Throwable e)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .build();
        return toCodedException(e, record);
    }

    /**
     * The source-only and code-only overloads finish the record with buildDefaults, while the
     * plain and source-plus-code overloads use build.
     */
    public 
 static CodedException toCodedException(Throwable e, ErrorSource source)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withSource(source)
                .buildDefaults();
        return toCodedException(e, record);
    }

    public 
 static CodedException toCodedException(Throwable e, int code)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withCode(code)
                .buildDefaults();
        return toCodedException(e, record);
    }

    public 
 static CodedException toCodedException(
        Throwable e,
        ErrorSource source,
        int code
        )
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withSource(source)
                .withCode(code)
                .build();
        return toCodedException(e, record);
    }

    // Conversion helpers

    
/**
 * Returns the given throwable if it is a DriverException, otherwise refines
 * it into a DriverException.
 */
 public static DriverException toDriverException(Throwable e, ErrorRecord record)
    {
        if (e instanceof DriverException) {
            return (DriverException)e;
        } else {
            return DriverException.refine(e, record);
        }
    }

    /**
     * Mirrors the CodedException overloads, but any DriverException passes through unchanged, so
     * its existing source and code are kept.
     */
    public 
 static DriverException toDriverException(Throwable e)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .build();
        return toDriverException(e, record);
    }

    public 
 static DriverException toDriverException(Throwable e, ErrorSource source)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withSource(source)
                .buildDefaults();
        return toDriverException(e, record);
    }

    public 
 static DriverException toDriverException(Throwable e, int code)
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withCode(code)
                .buildDefaults();
        return toDriverException(e, record);
    }

    public 
 static DriverException toDriverException(
        Throwable e,
        ErrorSource source,
        int code
        )
    {
        ErrorRecord record
            = ErrorRecord
                .fromException(e)
                .withSource(source)
                .withCode(code)
                .build();
        return toDriverException(e, record);
    }

    /**
     * The message comes from messageOf(e), or is empty; e stays attached as the cause.
     */
    public 
 static RuntimeException toRuntimeException(CodedException e)
    {
        String message = errorMessage(/*record*/null, /*e*/e);
        return new RuntimeException(message, e);
    }

    /**
     * Unwraps one level only. When e itself is not a CodedException but its direct cause is, that
     * cause is returned; every other case converts e. Example: a RuntimeException wrapping a
     * CodedException X returns X.
     */
    public 
 static CodedException toCodedException(Exception e)
    {
        if ((e instanceof CodedException)
            || (!(e.getCause() instanceof CodedException)))
        {
            // The Throwable cast selects the Throwable overload; without it this call would
            // resolve to this same method and recurse forever.
            return toCodedException((Throwable)e);
        } else {
            return (CodedException)e.getCause();
        }
    }

    /**
     * Never returns normally: it always throws a DriverException built from a record that holds
     * only the message.
     */
    public 
 static DriverException throwDriverException(
        String errorMessage) throws DriverException
    {
        throw toDriverException(
            new ErrorRecord
                .Builder()
                .withMessage(errorMessage)
                .build()
            );
    }

    /**
     * Three cases. A DriverException is refined with record directly. Any other non-null e is
     * first turned into a DriverException using a record built from e itself, then refined with
     * record. A null e yields a new DriverException from record alone.
     */
    public 
 static DriverException refineDriverException(
        Throwable e,
        ErrorRecord record
        )
    {
        if (e instanceof DriverException) {
            return DriverException.refine((DriverException)e, record);
        } else if (null != e) {
            return
                DriverException.refine(
                    DriverException.refine(e, ErrorRecord.fromException(e)),
                    record
                    );
        } else {
            return new DriverException(record);
        }
    }

    // Behaviour matching helpers

    public 
 static CodedException findBehaviorError(
        Throwable e,
        Class matchingBehavior,
        Class matchingException,
        boolean asCastException
        )
    {
        CodedException matchingError;

        if (e instanceof DriverException) {
            if (null == matchingBehavior) {
                matchingError = null;
            } else {
                DriverException ex = (DriverException)e;
                ErrorBehavior behavior = ex.getBehavior();
                matchingError
                    = matchingBehavior.isInstance(behavior)
                    ? ex
                    : null;
            }
        } else if (asCastException) {
            // The result is cast to CodedException, so matchingException must be a CodedException
            // type.
            matchingError = (CodedException)StringUtils.findCause(e, matchingException);
        } else {
            matchingError
                = matchingException.isInstance(e)
                ? (CodedException)e
                : null;
        }

        return matchingError;
    }

    /**
     * A non-driver exception qualifies by its own class alone; for example, any RetryableException
     * counts as retryable.
     */
    public 
 static boolean isRetryable(Exception e)
    {
        return
                (null != findBehaviorError(e, ErrorBehavior.Retry.class, RetryableException.class, /*asCastException*/false));
    }

    public 
 static boolean isRefreshCredential(Exception e)
    {
        return
                (null != findBehaviorError(e, ErrorBehavior.RefreshCredential.class, BaseSqlException.class, /*asCastException*/false));
    }

    public 
 static boolean isRefreshOAuth(Exception e)
    {
        return
                (null != findBehaviorError(e, ErrorBehavior.RefreshOAuth.class, OAuthException.class, /*asCastException*/false));
    }

    public 
 static boolean isRefreshCredentialFile(Exception e)
    {
        return
                (null != findBehaviorError(e, ErrorBehavior.RefreshCredentialFile.class, QueryException.class, /*asCastException*/false));
    }

    public 
 static boolean isUnsupported(Exception e)
    {
        return
                (null != findBehaviorError(e, ErrorBehavior.Unsupported.class, UnsupportedException.class, /*asCastException*/false));
    }

    /**
     * A DriverException answers from its own isFatalForMetadata flag rather than a behavior; other
     * exceptions must be FatalMetadataException instances.
     */
    public 
 static boolean isFatalForMetadata(Exception e)
    {
        if (e instanceof DriverException) {
            return ((DriverException)e).isFatalForMetadata();
        } else {
            return
                    (null != findBehaviorError(e, null, FatalMetadataException.class, /*asCastException*/false));
        }
    }

    public 
 static boolean isKeyNotFound(Exception e)
    {
        return
            findBehaviorError(
                e,
                ErrorBehavior.KeyNotFound.class,
                KeyNotFoundException.class,
                /*asCastException*/false
                )
                != null;
    }

    /**
     * The as variants differ from the is variants only for non-driver exceptions: they go through
     * findCause instead of testing e itself, and they return the match rather than a flag.
     */
    public 
 static CodedException asRetryError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.Retry.class, RetryableException.class, /*asCastException*/true);
    }

    public 
 static CodedException asRefreshCredentialError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.RefreshCredential.class, BaseSqlException.class, /*asCastException*/true);
    }

    public 
 static CodedException asRefreshOAuthError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.RefreshOAuth.class, OAuthException.class, /*asCastException*/true);
    }

    public 
 static CodedException asRefreshCredentialFileError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.RefreshCredentialFile.class, QueryException.class, /*asCastException*/true);
    }

    public 
 static CodedException asUnsupportedError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.Unsupported.class, UnsupportedException.class, /*asCastException*/true);
    }

    public 
 static CodedException asFatalForMetadataError(Exception e)
    {
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            return ex.isFatalForMetadata() ? ex : null;
        } else {
            return findBehaviorError(e, null, FatalMetadataException.class, /*asCastException*/true);
        }
    }

    public 
 static CodedException asKeyNotFoundError(Exception e)
    {
        return findBehaviorError(e, ErrorBehavior.KeyNotFound.class, KeyNotFoundException.class, /*asCastException*/true);
    }

    // DriverException behaviours

    public 
 static int getMaximumRequests(CodedException e)
    {
        // Returns -1 when e carries no retry information: a DriverException without a Retry
        // behavior, or a type other than RetryableException.
        int maximumRequests;

        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();

            if (behavior instanceof ErrorBehavior.Retry) {
                maximumRequests
                    = ((ErrorBehavior.Retry)behavior).maximumRequests;
            } else {
                maximumRequests = -1;
            }
        } else if (e instanceof RetryableException) {
            maximumRequests
                = ((RetryableException)e).getMaximumRequests();
        } else {
            maximumRequests = -1;
        }

        return maximumRequests;
    }

    /**
     * Returns -1 for anything without retry data, the same value applyRetryConfig treats as unset
     * in a rule.
     */
    public 
 static int getRetryWaitTimeMs(CodedException e)
    {

        int retryWaitTimeMs;

        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();

            if (behavior instanceof ErrorBehavior.Retry) {
                retryWaitTimeMs
                    = ((ErrorBehavior.Retry)behavior).retryWaitTimeMs;
            } else {
                retryWaitTimeMs = -1;
            }
        } else if (e instanceof RetryableException) {
            retryWaitTimeMs
                = ((RetryableException)e).getRetryWaitTimeMs();
        } else {
            retryWaitTimeMs = -1;
        }

        return retryWaitTimeMs;
    }

    /**
     * Returns null in the same cases where the two getters above return -1.
     */
    public 
 static RetryRule getMatchedRetryConfig(CodedException e)
    {
        RetryRule matchedRetryConfig;

        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();

            if (behavior instanceof ErrorBehavior.Retry) {
                matchedRetryConfig
                    = ((ErrorBehavior.Retry)behavior).matchedRetryConfig;
            } else {
                matchedRetryConfig = null;
            }
        } else if (e instanceof RetryableException) {
            matchedRetryConfig
                = ((RetryableException)e).getMatchedRetryConfig();
        } else {
            matchedRetryConfig = null;
        }

        return matchedRetryConfig;
    }


    public 
 static void setMaximumRequests(
        CodedException e,
        int maximumRequests
        )
    {
        // Does nothing when e is neither a Retry-tagged DriverException nor a RetryableException.
        // The same holds for the two setters below.
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();
            // The assignment changes this Retry behavior object in place.
            if (behavior instanceof ErrorBehavior.Retry) {
                ((ErrorBehavior.Retry)behavior)
                    .maximumRequests = maximumRequests;
            }
        } else if (e instanceof RetryableException) {
            ((RetryableException)e)
                .setMaximumRequests(maximumRequests);
        }
    }

    public 
 static void setRetryWaitTimeMs(
        CodedException e,
        int retryWaitTimeMs
        )
    {
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();
            if (behavior instanceof ErrorBehavior.Retry) {
                ((ErrorBehavior.Retry)behavior)
                    .retryWaitTimeMs = retryWaitTimeMs;
            }
        } else if (e instanceof RetryableException) {
            ((RetryableException)e)
                .setRetryWaitTimeMs(retryWaitTimeMs);
        }
    }

    public 
 static void setMatchedRetryConfig(
        CodedException e,
        RetryRule matchedRetryConfig
        )
    {
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();
            if (behavior instanceof ErrorBehavior.Retry) {
                ((ErrorBehavior.Retry)behavior)
                    .matchedRetryConfig = matchedRetryConfig;
            }
        } else if (e instanceof RetryableException) {
            ((RetryableException)e)
                .setMatchedRetryConfig(matchedRetryConfig);
        }
    }

    /**
     * A Retry-tagged DriverException always receives the rule itself, while its wait time and
     * maximum are overwritten only by rule values other than -1. matchedRetryConfig must be
     * non-null whenever e is either kind handled here.
     */
    public 
 static void applyRetryConfig(
        CodedException e,
        RetryRule matchedRetryConfig
        )
    {
        if (e instanceof DriverException
            && ((DriverException)e).getBehavior()
                instanceof ErrorBehavior.Retry)
        {
            DriverException ex = (DriverException)e;
            ErrorBehavior behavior = ex.getBehavior();
            ErrorBehavior.Retry retryBehavior
                = (ErrorBehavior.Retry)behavior;

            retryBehavior.matchedRetryConfig = matchedRetryConfig;

            // Example: a rule with wait -1 and maximum 3 keeps the existing wait and sets the
            // maximum to 3.
            if (matchedRetryConfig.getRetryWaitTimeMs() != -1) {
                retryBehavior.retryWaitTimeMs
                    = matchedRetryConfig.getRetryWaitTimeMs();
            }

            if (matchedRetryConfig.getMaximumRequests() != -1) {
                retryBehavior.maximumRequests
                    = matchedRetryConfig.getMaximumRequests();
            }
        } else if (e instanceof RetryableException) {
            // A RetryableException receives the rule through applyTo; an e of neither kind is left
            // alone.
            matchedRetryConfig
                .applyTo((RetryableException)e);
        }
    }

    public 
 static CodedException clearBehavior(
        CodedException e,
        Class errorBehavior
        )
    {
        // A DriverException is changed in place, and only when its behavior is an instance of
        // errorBehavior. Every other CodedException, including a RetryableException, is replaced
        // by a plain CodedException holding just its code and message, whatever errorBehavior is.
        // Callers must use the returned value.
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            if (errorBehavior.isInstance(ex.getBehavior())) {
                ex.setBehavior(null);
            }
        } else {
            e = new CodedException(e.getCode(), e.getMessage());
        }

        return e;
    }

    public 
 static CodedException clearRetryBehavior(CodedException e)
    {
        return clearBehavior(e, ErrorBehavior.Retry.class);
    }

    public 
 static CodedException clearRefreshOAuthBehavior(CodedException e)
    {
        return clearBehavior(e, ErrorBehavior.RefreshOAuth.class);
    }

    public 
 static CodedException clearRefreshCredentialBehavior(CodedException e)
    {
        return clearBehavior(e, ErrorBehavior.RefreshCredential.class);
    }

    public 
 static CodedException clearRefreshCredentialFileBehavior(CodedException e)
    {
        return clearBehavior(e, ErrorBehavior.RefreshCredentialFile.class);
    }

    /**
     * Wraps a non-driver exception in a new DriverException built straight from its record,
     * without refine; a DriverException is returned as is.
     */
    public 
 static DriverException asDriverException(Exception e)
    {
        DriverException ex = e instanceof DriverException
            ? (DriverException)e
            : new DriverException(
                ErrorRecord.fromException(e)
                );
        return ex;
    }

    /**
     * For a DriverException only the exception.message property is read, with no fallback to other
     * text and no empty-string default, unlike errorMessage.
     */
    public 
 static String getErrorMessage(Exception e)
    {
        String errorMessage;
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            errorMessage = ex.findFirstProperty("exception.message");
        } else {
            errorMessage = StringUtils.messageOf(e);
        }
        return errorMessage;
    }

    /**
     * An e that is already a DriverException comes back unchanged, and source is not applied to
     * it.
     */
    public static DriverException wrap(Exception e, ErrorSource source)
    {
        return toDriverException(e, source);
    }

    public static DriverException wrap(Exception e)
    {
        return toDriverException(e);
    }

    /**
     * e as a CodedException: itself when it is one, else refined into a DriverException.
     */
    public static CodedException wrapThrowable(Throwable e)
    {
        return toCodedException(e);
    }

    /**
     * Reads only the exception.code property of a DriverException, without the getCode fallback
     * that errorCode uses.
     */
    public 
 static String getErrorCode(CodedException e)
    {
        String errorCode;
        if (e instanceof DriverException) {
            DriverException ex = (DriverException)e;
            errorCode = ex.findFirstProperty("exception.code");
        } else {
            errorCode = e.getCode();
        }
        return errorCode;
    }
}
