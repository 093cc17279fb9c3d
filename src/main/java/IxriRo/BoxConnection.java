/*
 * Wraps a set of Box REST operations on top of RestConnection: listing folders, trash, search
 * results and file versions; copying, moving, deleting, restoring and locking items; shared and
 * embed links; metadata instances; downloads; and simple or chunked uploads. Public operations
 * first check "f:" or "d:" prefixed Ids with validateResourceValue and build the target URL with
 * appendResourcePath. They then assemble a JSON body through inherited writer members and hand it
 * to inherited request members. Responses are read back into the resources, metadataItems and
 * userInfo fields by readResource, readFolderItems, readMetadataInstance, readUserInfo and
 * readPagination, and each loaded item is forwarded to the listener. The requestPending and
 * requestPrepared flags are set before a request, read by sendBody and buildUrl, and cleared by
 * reset, except while inErrorRecovery is set.
 */
package IxriRo;

import java.util.Vector;

/**
 * This class implements an interface to the Box Web API.
 * It allows an application to perform a limited but useful set of REST requests for that Web API.
 *
 */
public class BoxConnection extends RestConnection implements ResponseListener
{
    //
    // Private data.
    //

    // Properties.
    private UserInfo   userInfo = new UserInfo ();
    /**
     * MetadataOperation objects filled by readMetadataInstance and read by sendMetadataUpdate.
     * sendMetadataUpdate addresses them by position, so metadataUpdateOrder indexes refer to this
     * order.
     */
    private Vector     metadataItems = new Vector ();
    /**
     * QueryEntry objects added by addQueryParam. buildUrl appends them to a request only when
     * requestPrepared is false. listItems rewrites an ancestor_folder_ids entry in place.
     */
    private Vector     queryParams = new Vector ();
    /**
     * ResourceItem objects. loadResource and a fresh listItems call replace the contents, while a
     * continued listing appends to them. findResource looks items up here by their full prefixed
     * Id.
     */
    private Vector     resources = new Vector ();
    /**
     * Mirrors the last value given to h_. sendBody only pushes OAuth authorization to the base
     * class while this is empty.
     */
    private ByteBuffer contentType = new ByteBuffer ();
    /**
     * 0 open, 1 company, 2 collaborators. setCreateLinkAccess rejects other values, and
     * writeCollaborationScope encodes the value for updateSharedLink.
     */
    private int        createLinkAccess;
    private boolean    createLinkAllowDownloads;
    private ByteBuffer linkExpiration = new ByteBuffer ();
    /**
     * Three cases in updateSharedLink: the literal text "null" sends a null password, any other
     * non-empty text is sent as the password, and an empty value leaves the password out of the
     * request.
     */
    private ByteBuffer linkPassword = new ByteBuffer ();
    /**
     * Comma-separated field list sent as the fields parameter by loadCurrentUser.
     */
    private ByteBuffer defaultAccountFields = new ByteBuffer ();
    /**
     * Comma-separated field list sent as the fields parameter by fetchResource, listItems (except
     * version lists) and updateResourceFields.
     */
    private ByteBuffer defaultResourceFields = new ByteBuffer ();
    /**
     * 0 downloads file contents, 1 downloads a thumbnail; downloadResource switches on it.
     */
    private int        downloadType;
    /**
     * When true, sendMultipartUpload adds a Content-MD5 header computed by computeDigest over the
     * upload source.
     */
    private boolean    hashSimpleUploads;
    /**
     * -1 means no limit parameter is sent. listItems adds limit only for values above 0 and only
     * for folder, trash and version lists.
     */
    private int        maxResults;
    private int        maxSearchResults;
    /**
     * Comma-separated indexes into metadataItems. sendMetadataUpdate uses it only for patch
     * updates, and only when it is non-empty.
     */
    private ByteBuffer metadataUpdateOrder = new ByteBuffer ();
    private ByteArrayBuilder uploadBuffer = new ByteArrayBuilder ();
    /**
     * Holds the next_marker value for folder lists (type 0) and the next offset for trash lists
     * (type 2). listItems reuses it only when the previous list call was of the same type.
     */
    private ByteBuffer itemMarker = new ByteBuffer ();
    /**
     * Session status URL written by readSession. abortUpload, getUploadStatus, readUploadedParts,
     * uploadChunk and the commit step all build their URLs from it.
     */
    private ByteBuffer resumeUrl = new ByteBuffer ();
    /**
     * Copied from the Retry-After response header after a thumbnail download; a non-empty value
     * makes downloadResource throw 700.
     */
    private ByteBuffer retryAfter = new ByteBuffer ();
    private ByteBuffer searchOffset = new ByteBuffer ();
    private int        thumbnailFormat;
    private int        thumbnailSize;
    /**
     * Sent as content_created_at only when uploadFile creates a new file by simple upload.
     */
    private ByteBuffer clientCreatedTime = new ByteBuffer ();
    /**
     * Sent as content_modified_at in simple uploads, and inside attributes at the commit of a
     * session upload when non-empty.
     */
    private ByteBuffer clientModifiedTime = new ByteBuffer ();
    /**
     * Written by readSession from session_expires_at and cleared by abortUpload. getProperty only
     * exposes it for reading.
     */
    private ByteBuffer uploadExpDate = new ByteBuffer ();
    /**
     * Passed as the version parameter of downloads and size lookups, and put in the copy body when
     * the copied item is a file.
     */
    private ByteBuffer versionId = new ByteBuffer ();
    private ByteBuffer versionOffset = new ByteBuffer ();
    /**
     * Receives loaded items and chunk progress. It stays null when the connection handle does not
     * implement ResponseListener, and then every callback is dropped.
     */
    private ResponseListener listener = null;
    private MultipartData multipartData;
    private OAuthClient oauthClient;
    /**
     * Set before body-less requests. While it is set, sendBody saves the t_ value and passes an
     * empty value to g_ for the duration of the call.
     */
    private boolean requestPending;
    /**
     * Set before requests whose URL must not pick up the user's queryParams, such as session,
     * shared link and embed link calls. buildUrl checks it.
     */
    private boolean requestPrepared;
    /**
     * Type of the last listItems call, or -1 when none has run. A continuation marker is honoured
     * only when the new call has the same type.
     */
    private int lastListType;
    /**
     * True only while fetchResource makes its first attempt. Overridden reset does nothing during
     * that time, so a retry under /trash runs with the same request state.
     */
    private boolean inErrorRecovery;
    /**
     * When set, sendMultipartUpload writes the multipart body to this file, sends it from there
     * and deletes the file afterwards.
     */
    private ByteBuffer uploadTempFile = new ByteBuffer ();

    //
    // Public methods.
    //

    /**
     * Creates a new BoxConnection object.
     *
     * @param connectionHandle  Handle for the surrounding application object.
     * @param classContext      The class context of the surrounding application.
     */
    public BoxConnection (Object connectionHandle, Object classContext)
    {
        super (connectionHandle, classContext);

        // The listener is taken from the handle only when the handle implements ResponseListener;
        // otherwise no callback reaches the application.
        if (connectionHandle instanceof ResponseListener)
            listener = (ResponseListener)connectionHandle;

        multipartData = new MultipartData (connectionHandle, classContext);
        // The OAuth client gets no handle of its own; this object is passed as its third argument.
        oauthClient = new OAuthClient (null, classContext, this);
        // Sets the Box authorization and token endpoints. resetState repeats this setup when N is
        // set.
        oauthClient.a
            ("https://app.box.com/api/oauth2/authorize", "https://api.box.com/oauth2/token", "");
        oauthClient.h ().c (3);
        // Every default is applied here, so construction and c() share one initial state.
        resetState ();
    }

    /**
     * Restores the default property values.
     */
    private void resetState ()
    {
        createLinkAccess = 0;
        // Shared links allow downloads by default; updateSharedLink only sends this flag when
        // access is not collaborators.
        createLinkAllowDownloads = true;

        downloadType = 0;
        B = -1;
        hashSimpleUploads = false;
        requestPending = requestPrepared = false;
        // -1 in lastListType makes the first listItems call start a fresh listing; -1 in both
        // limits means no limit parameter.
        lastListType = maxResults = maxSearchResults = -1;
        inErrorRecovery = false;
        thumbnailFormat = thumbnailSize = 0;
        g_ ("application/json");
        B (1);
        userInfo.a ();
        linkExpiration.d ();
        linkPassword.d ();
        // Default fields for the account request; getProperty can replace the list through
        // DefaultAccountFields.
        defaultAccountFields.b
            ("address,created_at,enterprise,id,login,max_upload_size," +
             "modified_at,my_tags,name,phone,role,space_amount,space_used,status,type");
        // Default fields requested for files and folders; readResource reads most of these names
        // from each response.
        defaultResourceFields.b
            ("content_created_at,content_modified_at,created_at,created_by," +
             "description,etag,expires_at,file_version,id,item_status,modified_at," +
             "modified_by,name,owned_by,parent,purged_at,sha1,shared_link,size," +
             "sync_state,tags,trashed_at,type");
        // All collections, markers, session values and times are emptied, so no state from an
        // earlier operation carries into the next one.
        metadataItems.clear ();
        metadataUpdateOrder.d ();
        multipartData.m ();
        queryParams.clear ();
        resources.clear ();
        uploadBuffer.d ();
        itemMarker.d ();
        resumeUrl.d ();
        retryAfter.d ();
        searchOffset.d ();
        uploadTempFile.d ();
        clientCreatedTime.d ();
        clientModifiedTime.d ();
        uploadExpDate.d ();
        versionId.d ();
        versionOffset.d ();
        contentType.d ();

        // When N is set, the OAuth endpoints are installed again after the reset.
        if (N)
        {
            oauthClient.a
                ("https://app.box.com/api/oauth2/authorize", "https://api.box.com/oauth2/token", "");
            oauthClient.h ().c (3);
        }
    }

    /**
     * The account information loaded by loadCurrentUser.
     */
    public UserInfo getUserInfo ()
    {
        return (userInfo);
    }

    /**
     * @see #h_(String)
     */
    @Override
    public String u_ ()
    {
        // Returns the locally stored copy rather than asking the base class.
        return (contentType.b ());
    }

    /**
     * Stores the specified value and passes it on to the base class.
     *
     * @see #u_()
     */
    @Override
    public void h_ (String contentType)
    {
        // The copy kept here is what sendBody checks before adding OAuth authorization, so it must
        // be stored before the base class is updated.
        this.contentType.b (contentType);
        super.h_ (contentType);
    }

    /**
     * @see #setCreateLinkAccess(int)
     */
    public int getCreateLinkAccess ()
    {
        return (createLinkAccess);
    }

    /**
     * The access level of shared links created by createSharedLink. (0: open - the shared
     * link is accessible to anyone, 1: company - the shared link is accessible to users of
     * the company, 2: collaborators - the shared link is accessible to collaborators on the
     * resource)
     */
    public void setCreateLinkAccess (int access)
    {
        // Values outside 0-2 throw 202 and leave the current setting unchanged.
        if (access >= 0 && access <= 2)
            createLinkAccess = access;
        else
            throw (new ProtocolException (202, "CreateLinkAccess must be set to 0, 1, or 2."));
    }

    /**
     * @see #setDownloadType(int)
     */
    public int getDownloadType ()
    {
        return (downloadType);
    }

    /**
     * The type of item to download (0: file contents, 1: file thumbnail).
     */
    public void setDownloadType (int type)
    {
        // Only 0 and 1 are accepted; any other value throws 202.
        if (type >= 0 && type <= 1)
            downloadType = type;
        else
            throw (new ProtocolException (202, "DownloadType must be set to 0 or 1."));
    }

    /**
     * @see #setMaxResults(int)
     */
    public int getMaxResults ()
    {
        return (maxResults);
    }

    /**
     * The maximum number of items to return per page (-1: no limit).
     */
    public void setMaxResults (int maxResults)
    {
        // Accepts -1 or 1 through 1000. For example, 0 and 1001 both throw 202, while 500 is
        // stored.
        if ((maxResults == -1 || maxResults >= 1) && maxResults <= 1000)
            this.maxResults = maxResults;
        else
            throw (new ProtocolException (202, "Valid values for MaxResults are -1 or 1-1000 (inclusive)."));
    }

    /**
     * @see #setMaxSearchResults(int)
     */
    public int getMaxSearchResults ()
    {
        return (maxSearchResults);
    }

    /**
     * The maximum number of items to return from a search request per page (-1: no limit).
     */
    public void setMaxSearchResults (int maxSearchResults)
    {
        // Same rule as setMaxResults with an upper bound of 200; for example, 250 throws 202.
        if ((maxSearchResults == -1 || maxSearchResults >= 1) && maxSearchResults <= 200)
            this.maxSearchResults = maxSearchResults;
        else
            throw (new ProtocolException (202, "Valid values for MaxSearchResults are -1 or 1-200 (inclusive)."));
    }

    /**
     * This property is a collection that contains MetadataOperation objects, each of which
     * represents a single metadata value of a resource item, either loaded from the server
     * or to be sent to it.
     */
    public Vector getMetadataItems ()
    {
        // The live collection is returned, so the caller's additions and edits are what
        // sendMetadataUpdate later reads.
        return (metadataItems);
    }

    /**
     * This property is a collection of QueryEntry objects. Each QueryEntry object represents
     * an additional query parameter and its value, which is added to the request URL.
     */
    public Vector getQueryParams ()
    {
        // The live collection is returned; entries added here reach every request whose
        // requestPrepared flag is false.
        return (queryParams);
    }

    /**
     * @see #setUploadData(byte[])
     */
    public byte [] getUploadData ()
    {
        return (uploadBuffer.b ());
    }

    /**
     * The data to be uploaded.
     */
    public void setUploadData (byte [] data)
    {
        // This buffer also serves as the fallback upload source in sendMultipartUpload, and a
        // download writes into it after its request.
        uploadBuffer.b (data);
    }

    /**
     * The marker for the next page of items to list. This property will be unset if there
     * is not another page of results to list.
     */
    public String getItemMarker ()
    {
        // An empty value after a list call means no further page; a non-empty value makes the next
        // same-type listItems call continue and append.
        return (itemMarker.b ());
    }

    /**
     * @see #getItemMarker()
     */
    public void setItemMarker (String marker)
    {
        itemMarker.b (marker);
    }

    /**
     * This property is a collection that contains ResourceItem objects, each of which
     * represents a single file or folder. Info about available items is stored in this
     * collection as a result of several different operations.
     */
    public Vector getResources ()
    {
        return (resources);
    }

    /**
     * The URL to use for performing requests related to the resumable upload session.
     */
    public String getResumeUrl ()
    {
        return (resumeUrl.b ());
    }

    /**
     * @see #getResumeUrl()
     */
    public void setResumeUrl (String url)
    {
        // Setting this by hand allows getUploadStatus, abortUpload or a resumed upload to work on
        // an existing session.
        resumeUrl.b (url);
    }

    /**
     * The offset position of the first result on the page of search results to return.
     */
    public String getSearchOffset ()
    {
        return (searchOffset.b ());
    }

    /**
     * @see #getSearchOffset()
     */
    public void setSearchOffset (String offset)
    {
        // listItems sends it as the offset parameter of the next search, and readPagination then
        // replaces it with the following page's offset.
        searchOffset.b (offset);
    }

    /**
     * @see #setThumbnailFormat(int)
     */
    public int getThumbnailFormat ()
    {
        return (thumbnailFormat);
    }

    /**
     * The format in which to retrieve the thumbnail image. (0: jpg format, 1: png format)
     */
    public void setThumbnailFormat (int format)
    {
        // Only 0 (jpg) and 1 (png) are accepted; writeThumbnailFormat turns the value into the
        // file extension.
        if (format >= 0 && format <= 1)
            thumbnailFormat = format;
        else
            throw (new ProtocolException (202, "ThumbnailFormat must be set to 0 or 1"));
    }

    /**
     * @see #setThumbnailSize(int)
     */
    public int getThumbnailSize ()
    {
        return (thumbnailSize);
    }

    /**
     * The size of the thumbnail image. (0: 32X32, 1: 64X64, 2: 94X94, 3: 128X128,
     * 4: 160X160, 5: 256X256, 6: 320X320)
     */
    public void setThumbnailSize (int size)
    {
        // The range 0-6 matches the cases of writeThumbnailSize; any other value throws 202.
        if (size >= 0 && size <= 6)
            thumbnailSize = size;
        else
            throw (new ProtocolException (202, "ThumbnailSize must be set to a value in the range 0-6 (inclusive)."));
    }

    /**
     * The offset position of the first result on the page of file versions to return.
     */
    public String getVersionOffset ()
    {
        return (versionOffset.b ());
    }

    /**
     * @see #getVersionOffset()
     */
    public void setVersionOffset (String offset)
    {
        // Sent as offset by version listings and then replaced by readPagination with the next
        // page's offset.
        versionOffset.b (offset);
    }

    /**
     * This property block is used to configure additional settings for the OAuth protocol.
     */
    public OAuthConfig getOAuthConfig ()
    {
        // Returns the OAuth client's own configuration object, so changes made to it affect the
        // client directly.
        return (oauthClient.h ());
    }

    /**
     * Resets this object and restores the default property values.
     */
    @Override
    public void c ()
    {
        // The base class resets first, and then this class restores its own defaults, including
        // the OAuth endpoints when N is set.
        super.c ();
        resetState ();
    }

    /**
     * Gets or sets the specified property.
     *
     * @param request  A PropertyRequest object representing the property being queried or set,
     *        along with an index into a collection if necessary.
     * @return a String value representing the property value specified by 'request', or an
     *         empty string when the property is set.
     * @throws ProtocolException if an error occurs.
     */
    @Override
    protected String getProperty (PropertyRequest request) throws ProtocolException
    {
        // Names are tested in a fixed order. This class's properties come first, then any property
        // the OAuth client claims, then LogLevel, and finally the base class. Read-only names
        // match only when request.c() holds, so a write to them falls through to the later
        // branches. Boolean values are rendered as "True" or "False", and numbers are converted
        // with string concatenation.
        String result = "";

        // AccountMaxFileSize is answered from the userInfo loaded by loadCurrentUser, so it
        // reflects the last such call.
        if (request.a ("AccountMaxFileSize") && request.c ())
        {
            result = "" + userInfo.g ();
        }
        else if (request.a ("ClientCreatedTime"))
        {
            if (request.c ())
                result = clientCreatedTime.b ();
            else
                clientCreatedTime.b (request.e ());
        }
        else if (request.a ("ClientModifiedTime"))
        {
            if (request.c ())
                result = clientModifiedTime.b ();
            else
                clientModifiedTime.b (request.e ());
        }
        else if (request.a ("CreateLinkAccess"))
        {
            // Writes go through setCreateLinkAccess, so an out-of-range value raises the same 202
            // error here.
            if (request.c ())
                result = "" + getCreateLinkAccess ();
            else
                setCreateLinkAccess (request.h ());
        }
        else if (request.a ("CreateLinkAllowDownloads"))
        {
            if (request.c ())
                result = (createLinkAllowDownloads ? "True" : "False");
            else
                createLinkAllowDownloads = request.g ();
        }
        else if (request.a ("CreateLinkExpiration"))
        {
            if (request.c ())
                result = linkExpiration.b ();
            else
                linkExpiration.b (request.e ());
        }
        else if (request.a ("CreateLinkPassword"))
        {
            if (request.c ())
                result = linkPassword.b ();
            else
                linkPassword.b (request.e ());
        }
        else if (request.a ("DefaultAccountFields"))
        {
            if (request.c ())
                result = defaultAccountFields.b ();
            else
                defaultAccountFields.b (request.e ());
        }
        else if (request.a ("DefaultResourceFields"))
        {
            if (request.c ())
                result = defaultResourceFields.b ();
            else
                defaultResourceFields.b (request.e ());
        }
        else if (request.a ("HashSimpleUploads"))
        {
            if (request.c ())
                result = (hashSimpleUploads ? "True" : "False");
            else
                hashSimpleUploads = request.g ();
        }
        else if (request.a ("MaxResults"))
        {
            // Writes go through the validating setter; for example, 0 throws 202 rather than being
            // stored.
            if (request.c ())
                result = "" + getMaxResults ();
            else
                setMaxResults (request.h ());
        }
        else if (request.a ("MaxSearchResults"))
        {
            if (request.c ())
                result = "" + getMaxSearchResults ();
            else
                setMaxSearchResults (request.h ());
        }
        else if (request.a ("MetadataUpdateOrder"))
        {
            if (request.c ())
                result = metadataUpdateOrder.b ();
            else
                metadataUpdateOrder.b (request.e ());
        }
        else if (request.a ("ResourceClientCreatedTime") && request.c ())
        {
            // Every Resource* read indexes into resources; an index below 0 or at or above the
            // collection size throws 605.
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).b ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourceClientModifiedTime") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).c ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourceExpirationTime") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).h ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourcePurgeTime") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).p ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourceSharedLinkCanDownload") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = (((ResourceItem)resources.get (index)).s () ? "True" : "False");
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourceSharedLinkDownloadURL") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).t ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("ResourceSharedLinkExpiration") && request.c ())
        {
            int index = request.a ();

            if (index >= 0 && index < resources.size ())
                result = ((ResourceItem)resources.get (index)).u ();
            else
                throw (new ProtocolException (605, "Invalid index."));
        }
        else if (request.a ("RetryAfter"))
        {
            if (request.c ())
                result = retryAfter.b ();
            else
                retryAfter.b (request.e ());
        }
        else if (request.a ("ThumbnailFormat"))
        {
            if (request.c ())
                result = "" + getThumbnailFormat ();
            else
                setThumbnailFormat (request.h ());
        }
        else if (request.a ("ThumbnailSize"))
        {
            if (request.c ())
                result = "" + getThumbnailSize ();
            else
                setThumbnailSize (request.h ());
        }
        else if (request.a ("UploadExpDate") && request.c ())
        {
            result = uploadExpDate.b ();
        }
        else if (request.a ("UploadFragmentSize") || request.a ("FragmentSize"))
        {
            // Both names report the same value. A write produces an empty result and changes
            // nothing.
            if (request.c ())
                result = "" + B;
        }
        else if (request.a ("UploadTempFile"))
        {
            if (request.c ())
                result = uploadTempFile.b ();
            else
                uploadTempFile.b (request.e ());
        }
        else if (request.a ("VersionId"))
        {
            if (request.c ())
                result = versionId.b ();
            else
                versionId.b (request.e ());
        }
        else if (oauthClient != null && oauthClient.b (request))
        {
            result = oauthClient.a (request);
        }
        else if (request.a ("LogLevel"))
        {
            if (request.c ())
                result = super.getProperty (request);
            else
            {
                // Setting LogLevel updates the OAuth client first and then the base class, so both
                // use the same level.
                oauthClient.a (request);
                result = super.getProperty (request);
            }
        }
        else
            result = super.getProperty (request);

        return (result);
    }

    /**
     * Aborts the resumable upload session at ResumeURL and clears the session state.
     */
    public void abortUpload ()
    {
        // The session URL must be present, because the request is sent to it directly.
        z (resumeUrl.b (), "ResumeURL must be set before calling this method.");
        // Prepared, so buildUrl does not append the user's queryParams to the session URL.
        requestPrepared = true;
        a (resumeUrl.b (), 6, "", false);
        // Clearing the session values and setting J to 0 means that a later uploadFile computes
        // resuming as false and opens a new session.
        resumeUrl.d ();
        uploadExpDate.d ();
        J = 0;
        B = -1;
    }

    /**
     * Creates a QueryEntry object and adds it to the queryParams collection.
     * This QueryEntry object is used to specify the name and value of a
     * query parameter.
     */
    public void addQueryParam (String name, String value)
    {
        // The final false argument is passed on unchanged.
        a (queryParams, name, value, false);
    }

    /**
     * Performs the OAuth authorization and uses its result for the subsequent requests.
     */
    public void authorize ()
    {
        // Runs the OAuth flow with a true flag and then hands the client's f() value to the base
        // class.
        oauthClient.a (true);
        // The base class's h_ is called directly, so the contentType field is left empty and
        // sendBody keeps adding authorization before later requests.
        super.h_ (oauthClient.f ());
    }

    /**
     * Creates a copy of the specified resource and places the copy in the specified parent
     * folder. If ParentId is empty, the copy is placed in the root folder.
     *
     * @return the Id of the copy.
     */
    public String copyResource (String resourceId, String parentId, String newName)
    {
        boolean isFile;
        ByteBuffer url = new ByteBuffer ();

        // The source must be a file or folder Id, while the parent may be empty or a folder Id,
        // which becomes the root.
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        validateResourceValue ("ParentId", parentId, false, true, true);
        // The Id type decides two things: whether the version field carries versionId, and whether
        // the returned Id gets an "f:" or "d:" prefix.
        isFile = isFileId (resourceId);
        appendResourcePath ("/copy", resourceId, url);
        aa ();
        b.x ();
        a ("name", newName, 2);
        b.i ("parent");
        b.x ();
        // An empty parent becomes "d:0" and is then stripped to "0". For example, "d:123" is sent
        // as "123".
        h ("id", stripTypePrefix (bd (parentId) > 0 ? parentId : "d:0"));
        b.y ();
        // Folders always pass an empty version.
        a ("version", isFile ? versionId.b () : "", 2);
        b.y ();
        c (url.b (), 2, b.c ());

        // The new Id is taken from the response and prefixed by type. For example, a raw id 55 for
        // a copied file returns "f:55".
        return (readResourceId (isFile));
    }

    /**
     * Creates a new folder in the specified parent folder (the root folder if ParentId is empty).
     *
     * @return the Id of the newly created folder.
     */
    public String createFolder (String folderName, String parentId)
    {
        z (folderName, "FolderName must be specified when calling this method.");
        // Only an empty value or a folder Id is accepted as parent; a file Id throws 604.
        validateResourceValue ("ParentId", parentId, false, true, true);
        aa ();
        b.x ();
        h ("name", folderName);
        b.i ("parent");
        b.x ();
        // As in copyResource, an empty parent is replaced by the root, and the id is sent without
        // its prefix.
        h ("id", stripTypePrefix (bd (parentId) > 0 ? parentId : "d:0"));
        b.y ();
        b.y ();
        c ("https://api.box.com/2.0/folders", 2, b.c ());
        // The result always carries the "d:" prefix, because readResourceId is called with false.
        return (readResourceId (false));
    }

    /**
     * Creates a shared link for the specific resource.
     *
     * @return the URL of the shared link that was created.
     */
    public String createSharedLink (String resourceId)
    {
        // An empty Id is allowed and refers to the root folder, "d:0".
        validateResourceValue ("ResourceId", resourceId, true, true, true);
        updateSharedLink (bd (resourceId) > 0 ? resourceId : "d:0", false);
        // The request from updateSharedLink asks only for the shared_link field, so the URL is
        // read from /json/shared_link/url.
        B ("/json/shared_link/url");
        return (Y ());
    }

    /**
     * Creates a metadata instance of the specified scope and template (by default "global" and
     * "properties") for the specified resource, using the matching items of the metadata
     * collection.
     */
    public void createMetadata (String resourceId, String scope, String template)
    {
        // The Id must be a file or folder Id, and an empty scope or template falls back to global
        // and properties.
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        // The false argument selects creation mode, in which matchMetadataItem accepts only items
        // whose d() is 1.
        sendMetadataUpdate
            (resourceId, bd (scope) > 0 ? scope : "global", bd (template) > 0 ? template : "properties", false);
    }

    /**
     * Creates a time-limited URL that can be used to embed a file preview UI as an iframe
     * inside a 3rd party site.
     *
     * @return the embed URL.
     */
    public String createEmbedLink (String fileId)
    {
        ByteBuffer url = new ByteBuffer ();

        // Only a file Id is accepted; folders throw 604.
        validateResourceValue ("FileId", fileId, true, false, false);
        appendResourcePath ("", fileId, url);
        // Restricts the response to the embed link so the URL can be read at
        // /json/expiring_embed_link/url.
        x ("fields", "expiring_embed_link");
        // Prepared, so the user's queryParams are not added to this request.
        requestPrepared = true;
        c (url.b (), 1, "");
        B ("/json/expiring_embed_link/url");
        return (W ());
    }

    /**
     * Deletes the metadata instance of the specified scope and template (by default "global"
     * and "properties") from the specified resource.
     */
    public void deleteMetadata (String resourceId, String scope, String template)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, false);

        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("/metadata", resourceId, url);
        // For example, empty scope and template give ".../metadata/global/properties".
        url.a ("/%s/%s", bd (scope) > 0 ? scope : "global",
            bd (template) > 0 ? template : "properties");
        c (url.b (), 6, "");
    }

    /**
     * Deletes the specified resource. Folders are deleted recursively.
     */
    public void deleteResource (String resourceId)
    {
        // Both file and folder Ids are accepted, but the root is not.
        validateResourceValue ("ResourceId", resourceId, true, true, false);

        ResourceItem resource = new ResourceItem ();
        ByteBuffer url = new ByteBuffer ();
        ByteBuffer matchHeader = new ByteBuffer ();
        ByteBuffer savedUrl = new ByteBuffer ();

        // A copy from resources is used when present. Otherwise the item is fetched, which also
        // finds items already in the trash.
        loadResourceInto (resourceId, resource);
        appendResourcePath ("", resourceId, url);
        // The v_ value is saved first so the finally block can hand it back to m, undoing the
        // If-Match line added for this call.
        savedUrl.b (v_ ());

        try
        {
            if (resource.z ())
                url.a ("/trash");

            // An If-Match line is built only when the item has a non-empty g() value, the value
            // that onResourceLoaded receives as etag.
            if (bd (resource.g ()) > 0)
                matchHeader.b ("If-Match: %s\r\n", new Object [] {resource.g ()});

            // Only folders get recursive=true; a file delete needs no such parameter.
            if (isFolderId (resourceId))
                x ("recursive", "true");

            m (matchHeader.b ());
            c (url.b (), 6, "");
        }
        finally
        {
            m (savedUrl.b ());
            // Runs even when the request throws, so the saved m value and the request flags are
            // always restored.
            reset ();
        }
    }

    /**
     * Downloads the contents or the thumbnail of the specified file, depending on DownloadType.
     * When a thumbnail is not ready yet, RetryAfter is set and an exception is thrown.
     */
    public void downloadResource (String fileId)
    {
        // The empty check comes first, so an empty Id gets 604 rather than the folder message.
        if (bd (fileId) == 0)
            throw (new ProtocolException (604, "FileId must be specified when calling this method."));

        // Any value without an "f:" prefix, including a folder Id or an unprefixed number, gets
        // 607 here.
        if (!isFileId (fileId))
            throw (new ProtocolException (607, "The specified resource is a folder and cannot be downloaded."));

        ByteBuffer url = new ByteBuffer ();
        long fileSize;
        boolean isFile;

        if (downloadType == 0)
        {
            isFile = true;
            // For contents, the size is looked up first; readFileSize gives -1 when the lookup
            // fails, and that -1 is passed on to sendDownloadRequest.
            fileSize = readFileSize (fileId, versionId.b ());
            url.b ("/content");
            y ("version", versionId.b ());
        }
        else
        {
            isFile = false;
            fileSize = -1;

            ByteBuffer tempUrl = new ByteBuffer ();

            // tempUrl is reused. It first holds the extension, then the pixel size sent as both
            // min_height and min_width. For example, format 1 and size 3 give "/thumbnail.png"
            // with 128 for both.
            writeThumbnailFormat (thumbnailFormat, tempUrl);
            url.b ("/thumbnail.%s", new Object [] {tempUrl.b ()});
            writeThumbnailSize (thumbnailSize, tempUrl);
            x ("min_height", tempUrl.b ());
            x ("min_width", tempUrl.b ());
            // Cleared before the request so that a stale value cannot trigger the retry exception.
            retryAfter.d ();
        }

        ByteBuffer tempUrl = new ByteBuffer ();

        // The suffix follows the stripped Id. For example, "f:42" with contents gives
        // ".../files/42/content".
        appendResourcePath (url.b (), fileId, tempUrl);
        sendDownloadRequest (tempUrl.b (), isFile, fileSize);

        if (downloadType == 1)
        {
            // After a thumbnail request, the Retry-After response header is copied. When it is
            // non-empty, 700 is thrown so the caller can wait that long and retry.
            retryAfter.b (O ("Retry-After"));

            if (retryAfter.e () > 0)
                throw (new ProtocolException (700,
                    "The thumbnail is not ready yet; retry the request later."));
        }
    }

    /**
     * Loads the information about the current user's account into the UserInfo object.
     */
    public void loadCurrentUser ()
    {
        // Body-less call, so sendBody empties the g_ value while the request is sent.
        requestPending = true;
        x ("fields", defaultAccountFields.b ());
        c ("https://api.box.com/2.0/users/me", 1, "");
        // userInfo.a() runs before readUserInfo, which only sets the fields present in the
        // response.
        userInfo.a ();
        readUserInfo (userInfo);
    }

    /**
     * Loads the description of the specified resource (the root folder if the Id is empty)
     * into the resources collection.
     */
    public void loadResource (String resourceId)
    {
        // Accepts an empty Id, meaning the root, a file Id or a folder Id.
        validateResourceValue ("ResourceId", resourceId, true, true, true);

        ResourceItem item = new ResourceItem ();

        fetchResource (bd (resourceId) > 0 ? resourceId : "d:0", item);
        // The collection is replaced, so after this call it holds exactly the one item just
        // loaded.
        resources.clear ();
        resources.add (item);
        onResourceLoaded (item.j (), item.m (), item.f (),
            item.B (), item.e (), item.l (), item.w (),
            item.C (), item.g (), item.i (), item.z (), item.q ());
    }

    /**
     * Loads the metadata of the specified resource into the metadata collection: all
     * instances, or only the instance of the specified scope and template.
     */
    public void loadMetadata (String resourceId, String scope, String template)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        // Scope and template must both be given or both be empty; one without the other throws
        // 202.
        if ((bd (scope) > 0 && bd (template) == 0) ||
            (bd (scope) == 0 && bd (template) > 0))
            throw (new ProtocolException (202, "Scope and Schema must be specified together or not at all when calling this method."));

        // With no scope, the URL ends at /metadata and every instance is read from the entries
        // array. Otherwise only the one instance at /json is read.
        boolean all = bd (scope) == 0;
        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("/metadata", resourceId, url);
        if (!all)
            url.a ("/%s/%s", scope, template);

        c (url.b (), 1, "");
        // Cleared after the request, so a failed request leaves the previous items in place.
        metadataItems.clear ();

        if (all)
            readMetadataInstances ();
        else
            readMetadataInstance ("/json");
    }

    /**
     * Lists the items of the specified folder (the root folder if the Id is empty), or of
     * the trash if "trash" is specified.
     */
    public void listResources (String resourceId)
    {
        // The literal "trash" selects list type 2 with the Id "d:trash". isFolderId accepts that
        // Id, so appendResourcePath builds ".../folders/trash/items".
        if (B ("trash", resourceId) == 0)
            listItems (2, "d:trash");
        else
        {
            validateResourceValue ("ResourceId", resourceId, false, true, true);
            // Any other value must be empty or a folder Id, and an empty value lists the root.
            listItems (0, bd (resourceId) > 0 ? resourceId : "d:0");
        }
    }

    /**
     * Lists the versions of the specified file into the resources collection.
     */
    public void listFileVersions (String fileId)
    {
        validateResourceValue ("FileId", fileId, true, false, false);
        // Version lists pass the file Id on, and readFolderItems stores it in every version item.
        listItems (3, fileId);
    }

    /**
     * Locks the file.
     */
    public void lockFile (String fileId, String expirationDate, boolean enableDownloads)
    {
        validateResourceValue ("FileId", fileId, true, false, false);

        ByteBuffer url = new ByteBuffer ();

        // The body is {"lock":{"type":"lock", ...}} with expires_at and is_download_prevented. The
        // latter is the inverse of enableDownloads.
        appendResourcePath ("", fileId, url);
        aa ();
        b.x ();
        b.i ("lock");
        b.x ();
        h ("type", "lock");
        a ("expires_at", expirationDate, 2);
        a ("is_download_prevented", !enableDownloads);
        b.y ();
        b.y ();
        c (url.b (), 5, b.c ());
    }

    /**
     * Moves the specified resource to the specified parent folder (the root folder if
     * ParentId is empty) and gives it the specified name.
     */
    public void moveResource (String resourceId, String parentId, String name)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        validateResourceValue ("ParentId", parentId, false, true, true);

        ResourceItem item = new ResourceItem ();
        boolean isFile;

        // The ResourceItem is built locally instead of being loaded. Only its Id, type, parent and
        // name are set, and that is all updateResourceFields needs when isCopy is true.
        isFile = isFileId (resourceId);
        item.i (resourceId);
        item.c (isFile ? 0 : 1);
        // An empty parent moves the item to the root folder, "d:0".
        item.n (bd (parentId) > 0 ? parentId : "d:0");
        item.l (name);
        // The true argument limits the body to parent and name, so description, tags and sync
        // state are left untouched.
        updateResourceFields (item, true);
    }

    /**
     * Loads the state of the resumable upload session at ResumeURL.
     */
    public void getUploadStatus ()
    {
        z (resumeUrl.b (), "ResumeURL must be set before calling this method.");
        // The status request goes directly to the session URL, without the user's queryParams.
        requestPrepared = true;
        c (resumeUrl.b (), 1, "");
        // readSession refreshes resumeUrl, uploadExpDate, B and J from the response, so a later
        // uploadFile can resume from the processed parts.
        readSession ();
    }

    /**
     * Promotes a file version to be the current version.
     */
    public void promoteVersion (String file, String versionId)
    {
        validateResourceValue ("FileId", file, true, false, false);
        z (versionId, "VersionId must be specified when calling this method.");

        ByteBuffer url = new ByteBuffer ();
        ByteBuffer body = new ByteBuffer ();

        appendResourcePath ("/versions/current", file, url);
        // The body is built as text: for example, version "9" gives
        // {"type":"file_version","id":"9"}.
        body.b ("{\"type\":\"file_version\",\"id\":\"%s\"}", new Object [] {versionId});
        c (url.b (), 2, body.b ());
    }

    /**
     * Restores the specified resource from the trash, optionally with a new name and
     * into a new parent folder.
     */
    public void restoreResource (String resourceId, String parentId, String name)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        validateResourceValue ("ParentId", parentId, false, true, true);

        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("", resourceId, url);
        aa ();
        b.x ();
        a ("name", name, 2);

        // The parent object is written only when a parent is given.
        if (bd (parentId) > 0)
        {
            b.i ("parent");
            b.x ();
            h ("id", stripTypePrefix (parentId));
            b.y ();
        }

        b.y ();

        // When the body comes out as the empty object {}, aa runs again and requestPending is set,
        // as in other body-less calls.
        if (A ("{}", b.c ()) == 0)
        {
            aa ();
            requestPending = true;
        }

        c (url.b (), 2, b.c ());
    }

    /**
     * Removes the shared link for the specified resource.
     */
    public void removeSharedLink (String resourceId)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, true);
        // Like createSharedLink, an empty Id targets the root, but the true argument writes a null
        // shared_link instead of link settings.
        updateSharedLink (bd (resourceId) > 0 ? resourceId : "d:0", true);
    }

    /**
     * Sends a search request and loads the matching items into the resources collection.
     */
    public void searchItems (String query)
    {
        // The query is passed where the other list types pass an Id; listItems type 1 sends it as
        // the query parameter.
        listItems (1, query);
    }

    /**
     * Sends an arbitrary request to the Box API.
     */
    public void sendRequest (String method, String path, String body)
    {
        // The method name is converted with f, using 1 as its second argument, and only the five
        // codes checked below are accepted.
        int httpMethod = f (method, 1);
        if (httpMethod != 1 && httpMethod != 3 && httpMethod != 2 &&
            httpMethod != 5 && httpMethod != 6)
            throw (new ProtocolException (202, "HttpMethod must be GET, HEAD, POST, PUT, or DELETE."));

        if (bd (path) == 0)
            throw (new ProtocolException (202, "RequestPath must not be empty."));

        ByteBuffer url = new ByteBuffer ();

        url.b ("https://api.box.com/2.0");
        if (path.charAt (0) != '/')
            url.a ('/');
        url.a (path);

        // Only an empty body marks the request as pending.
        if (bd (body) == 0)
            requestPending = true;

        a (false, -1L, false);
        a (url.b (), httpMethod, body, false);
        a (uploadBuffer, false);

        // When Z() holds, the inherited buffer filled by e is passed to b.
        if (Z ())
        {
            ByteBuffer buffer = new ByteBuffer ();

            e (buffer);
            b (buffer);
        }
    }

    /**
     * Unlocks the file.
     */
    public void unlockFile (String fileId)
    {
        validateResourceValue ("FileId", fileId, true, false, false);

        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("", fileId, url);
        // The body sets lock to null.
        c (url.b (), 5, "{\"lock\":null}");
    }

    /**
     * Updates the metadata instance of the specified scope and template (by default "global"
     * and "properties") of the specified resource with JSON Patch operations built from the
     * metadata collection.
     */
    public void updateMetadata (String resourceId, String scope, String template)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, false);
        // The true argument selects JSON Patch mode, in which any item with a positive d() can be
        // sent and metadataUpdateOrder is honoured.
        sendMetadataUpdate
            (resourceId, bd (scope) > 0 ? scope : "global", bd (template) > 0 ? template : "properties", true);
    }

    /**
     * Sends the changes of the loaded resource with the specified Id to the server; for a
     * file, the new contents are uploaded as well.
     */
    public void updateResource (String resourceId)
    {
        validateResourceValue ("ResourceId", resourceId, true, true, true);

        // The item must already be in resources, loaded by loadResource or a list call, because
        // its edited fields are the source of the update.
        ResourceItem item = findResource (bd (resourceId) > 0 ? resourceId : "d:0");

        if (item == null)
        {
            ByteBuffer message = new ByteBuffer ();

            // The message is assembled in three parts and reads "...Resources collection
            // property...".
            message.b ("Could not find an item in the Resource");
            message.a ("s collection property");
            message.a (" with the specified resource Id.");
            throw (new ProtocolException (604, message.b ()));
        }

        // The fields go first, so a file's new contents are uploaded only after its attributes
        // have been updated.
        updateResourceFields (item, false);

        // A non-zero B(), the value reported as resourceType, marks a folder, and folders have no
        // contents to upload.
        if (item.B () != 0)
            return;

        ResourceItem updated = new ResourceItem ();

        // The update response is read into a new item, so the upload uses the server's current
        // name and etag for its If-Match header.
        readResource ("/json", updated);
        uploadFile (updated, true);
    }

    /**
     * Uploads a new file into the specified parent folder (the root folder if ParentId is empty).
     *
     * @return the Id of the new file.
     */
    public String createFile (String fileName, String parentId)
    {
        z (fileName, "FileName must be specified when calling this method.");
        validateResourceValue ("ParentId", parentId, false, true, true);

        ResourceItem item = new ResourceItem ();

        item.l (fileName);
        // The name and parent are all the upload needs; an empty parent becomes the root, "d:0".
        item.n (bd (parentId) > 0 ? parentId : "d:0");
        uploadFile (item, false);
        // The Id of the uploaded file is read from the upload response and given the "f:" prefix.
        return (readResourceId (true));
    }

    //
    // Private methods.
    //

    /**
     * Encodes metadata operation request information.
     */
    private void applyMetadataOperation (MetadataOperation operation, boolean shared)
    {
        ByteBuffer temp = new ByteBuffer ();

        // Each operation is one object with op and path. add, replace and test add value; copy and
        // move add from; remove adds nothing more.
        b.x ();
        writeMetadataOp (operation.d (), temp);
        h ("op", temp.b ());
        // The path is "/" followed by the escaped key. For example, key "a/b" gives "/a~1b".
        temp.b ("/");
        temp.a (escapePointer (operation.e ()));
        h ("path", temp.b ());

        switch (operation.d ())
        {
            case 1:
            case 2:
            case 6:
                b.i ("value");
                writeOperationValue (operation, shared);
                break;

            case 3:
            case 4:
                temp.b ("/");
                temp.a (escapePointer (operation.g ()));
                h ("from", temp.b ());
                break;

            default:
                break;
        }

        b.y ();
    }

    /**
     * Encodes metadata operation value.
     */
    private void writeOperationValue (MetadataOperation operation, boolean shared)
    {
        // The shared parameter receives isGlobal from sendMetadataUpdate. For the global
        // properties instance, every value is written with b.a using kind 2.
        if (shared || operation.i () != 2)
        {
            // Outside the global instance, i() of 1 uses kind 3 and other values except 2 use kind
            // 2.
            int vt = shared || operation.i () != 1 ? 2 : 3;

            b.a (operation.h (), vt);
        }
        else
        {
            StringList list = new StringList ();

            // i() of 2 splits the stored value at commas and writes the pieces through a
            // StringList.
            a (operation.h (), ",", list);
            a ("", list, 2);
        }
    }

    /**
     * Builds the URL of the specified resource, followed by the specified path suffix.
     */
    private void appendResourcePath (String suffix, String resourceId, ByteBuffer url)
    {
        if (isFileId (resourceId))
            url.b ("https://api.box.com/2.0/files");
        else if (isFolderId (resourceId))
            url.b ("https://api.box.com/2.0/folders");
        else
            throw (new ProtocolException (604, "Invalid resource Id; missing resource type prefix (\"f:\" or \"d:\")."));

        url.a ('/');
        url.a (stripTypePrefix (resourceId));
        url.a (suffix);
    }

    /**
     * Reads pagination values from a JSON response and stores the offset of the next page,
     * if any.
     */
    private void readPagination (ByteBuffer offset)
    {
        // Cleared first, so an empty buffer afterwards means there is no further page.
        offset.d ();

        // All three values, total_count, limit and offset, must be present; otherwise the offset
        // stays empty.
        if (D ("/json/total_count") && D ("/json/limit") && E ("/json/offset"))
        {
            int pos = am ();

            B ("/json/limit");
            pos = pos + am ();
            B ("/json/total_count");

            // The next offset is offset plus limit, stored only while it is below total_count. For
            // example, offset 0, limit 100 and total 250 give 100, while offset 200 gives 300,
            // which is not stored.
            if (pos > 0 && pos < am ())
                offset.a (pos);
        }
    }

    /**
     * Checks that the specified value is a file Id, a folder Id or, if allowed, empty.
     */
    private void validateResourceValue (String paramName, String resourceId, boolean isFile, boolean isFolder, boolean acceptRoot)
    {
        // Each allowed form is tested separately. For example, "" passes only with acceptRoot,
        // "f:1" only with isFile, and "d:1" only with isFolder. "f:" alone fails every test
        // because it is too short.
        if ((acceptRoot && bd (resourceId) == 0) ||
            (isFile && isFileId (resourceId)) ||
            (isFolder && isFolderId (resourceId)))
            return;

        ByteBuffer message = new ByteBuffer ();

        // The message names both the rejected value and the parameter.
        message.b ("Invalid value \"%s\" provided for the '%s' parameter.", resourceId, paramName);
        throw (new ProtocolException (604, message.b ()));
    }

    /**
     * Initiates a metadata update request.
     */
    private void sendMetadataUpdate (String resourceId, String scope, String template, boolean shared)
    {
        ByteBuffer url = new ByteBuffer ();
        // isGlobal holds only for the global scope with the properties template, and decides how
        // writeOperationValue encodes values.
        boolean isGlobal = A ("global", scope) == 0 && A ("properties", template) == 0;

        appendResourcePath ("/metadata", resourceId, url);
        url.a ("/%s/%s", scope, template);
        aa ();

        IndexList selections = new IndexList ();

        // A patch update builds an operation list, while creation builds one object of key/value
        // pairs.
        if (shared)
            b.z ();
        else
            b.x ();

        // The collection order is used for creation, and for updates when no order is given.
        if (!shared || metadataUpdateOrder.e () <= 0)
        {
            MetadataOperation operation = null;

            for (int i = 0; i < metadataItems.size (); i++)
            {
                // Items for another resource, scope or template, or with a non-qualifying d(),
                // return null and are skipped.
                operation = matchMetadataItem (i, resourceId, scope, template, shared);

                if (operation != null)
                {
                    if (shared)
                        applyMetadataOperation (operation, isGlobal);
                    else
                    {
                        b.i (operation.e ());
                        writeOperationValue (operation, isGlobal);
                    }

                    // The indexes of the sent items are kept so they can be updated after the
                    // request succeeds.
                    selections.b (i);
                }
            }
        }
        else
        {
            StringList order = new StringList ();

            // For example, the order "2,0" applies item 2 before item 0. Indexes outside the
            // collection are skipped by matchMetadataItem.
            a (metadataUpdateOrder.b (), ",", order);
            MetadataOperation operation = null;

            for (int i = 0; i < order.a (); i++)
            {
                int sel = order.d (i);

                // Ordered sends are always in patch mode.
                operation = matchMetadataItem (sel, resourceId, scope, template, true);

                if (operation != null)
                {
                    applyMetadataOperation (operation, isGlobal);
                    selections.b (sel);
                }
            }
        }

        if (shared)
            b.A ();
        else
            b.y ();

        // Only an empty operation list is rejected; an empty creation object is still sent.
        if (A ("[]", b.c ()) == 0)
            throw (new ProtocolException (701, "No valid metadata item modification operations to send."));

        ByteBuffer userData = new ByteBuffer ();

        // The t_ value is saved because patch mode changes g_ for this request; the finally block
        // restores it either way.
        userData.b (t_ ());

        try
        {
            if (shared)
                g_ ("application/json-patch+json");

            c (url.b (), shared ? 5 : 2, b.c ());

            // The sent items get a(0) only after the request returned without an exception, so a
            // failed send leaves them as they were.
            for (int i = 0; i < selections.b (); i++)
            {
                MetadataOperation operation = (MetadataOperation)metadataItems.get (selections.a (i));
                operation.a (0);
            }
        }
        finally
        {
            g_ (userData.b ());
        }
    }

    /**
     * Sends a download request; resumes from the current position with a Range header if set.
     */
    private void sendDownloadRequest (String urlString, boolean isFile, long fileSize)
    {
        ByteBuffer header = new ByteBuffer ();
        ByteBuffer userData = new ByteBuffer ();

        try
        {
            // The previous v_ value is saved so the finally block can restore it after the
            // optional Range line.
            ac (isFile);
            userData.b (v_ ());

            // A positive J resumes the download. For example, J of 1000 adds "Range: bytes=1000-",
            // after a CRLF if the existing text does not end with one.
            if (J > 0)
            {
                header.b (v_ ());

                if (header.e () > 0 && !header.e ("\r\n"))
                    header.a ("\r\n");

                header.a ("Range: bytes=");
                header.c (J);
                header.a ("-\r\n");
                m (header.b ());
            }

            // The download request has no body, so it is marked pending like the other body-less
            // calls.
            requestPending = true;
            b (isFile, fileSize);
            a (urlString, 1, "", false);
        }
        finally
        {
            m (userData.b ());
            // The header text and es() run even when the request throws.
            es ();
        }

        a (uploadBuffer, isFile);
    }

    /**
     * Finds the resource with the specified Id in the resources collection.
     */
    private ResourceItem findResource (String resourceId)
    {
        // An empty Id never matches, so the root cannot be looked up by "".
        if (bd (resourceId) == 0)
            return (null);

        for (int i = 0; i < resources.size (); i++)
        {
            ResourceItem item = (ResourceItem)resources.get (i);

            // The full prefixed Id is compared, so "f:5" does not match "d:5", and the first
            // matching item is returned.
            if (A (resourceId, item.j ()) == 0)
                return (item);
        }

        return (null);
    }

    /**
     * Gets the description of a resource from the resources collection if present,
     * otherwise from the server.
     */
    private void loadResourceInto (String resourceId, ResourceItem dest)
    {
        ResourceItem source = findResource (resourceId);

        // Copying the cached item avoids a server request. The copy may be older than the server's
        // version.
        if (source != null)
            dest.a (source);
        else
            fetchResource (resourceId, dest);
    }

    /**
     * Parses a "role" value.
     */
    private int parseRole (String role)
    {
        // Any role other than admin or coadmin, including an empty one, becomes 0.
        if (A (role, "admin") == 0)
            return (2);
        else if (A (role, "coadmin") == 0)
            return (1);
        else
            return (0);
    }

    /**
     * Parses a "status" value.
     */
    private int parseStatus (String status)
    {
        // Unknown or missing statuses become 0.
        if (A (status, "cannot_delete_edit_upload") == 0)
            return (3);
        else if (A (status, "cannot_delete_edit") == 0)
            return (2);
        else if (A (status, "inactive") == 0)
            return (1);
        else
            return (0);
    }

    /**
     * Parses a shared link access value.
     */
    private int parseEffectiveAccess (String access)
    {
        // Mirror of writeCollaborationScope; anything else, including open, becomes 0.
        if (A (access, "collaborators") == 0)
            return (2);
        else if (A (access, "company") == 0)
            return (1);
        else
            return (0);
    }

    /**
     * Encodes a shared link access value.
     */
    private void writeCollaborationScope (int access, ByteBuffer dest)
    {
        switch (access)
        {
            case 1:         dest.b ("company"); break;
            case 2:         dest.b ("collaborators"); break;
            // Any value other than 1 or 2 is encoded as open.
            default:        dest.b ("open"); break;
        }
    }

    /**
     * Returns the metadata item at the specified index if it is to be sent and belongs to
     * the specified resource, scope and template.
     */
    private MetadataOperation matchMetadataItem (int index, String parent, String scope, String template, boolean shared)
    {
        // Out-of-range indexes, such as those from metadataUpdateOrder, are skipped without error.
        if (index < 0 || index >= metadataItems.size ())
            return (null);

        MetadataOperation operation = (MetadataOperation)metadataItems.get (index);
        // Patch mode accepts any positive d(). Creation mode accepts only d() of 1, so a replace
        // item is never sent by createMetadata.
        boolean checkOp = (shared && operation.d () > 0) || operation.d () == 1;

        if (!checkOp || !operation.a (parent, scope, template))
            return (null);

        return (operation);
    }

    /**
     * Encodes a metadata operation.
     */
    private void writeMetadataOp (int op, ByteBuffer dest)
    {
        switch (op)
        {
            case 1:         dest.b ("add"); break;
            case 2:         dest.b ("replace"); break;
            case 3:         dest.b ("copy"); break;
            case 4:         dest.b ("move"); break;
            case 5:         dest.b ("remove"); break;
            case 6:         dest.b ("test"); break;
            // Unknown codes give an empty op name.
            default:        dest.d (); break;
        }
    }

    /**
     * Retrieves the description for a specified resource, from the trash if it is trashed,
     * and stores this description into a ResourceItem object.
     */
    protected void fetchResource (String resourceId, ResourceItem dest)
    {
        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("", resourceId, url);

        // The default fields are added only when R has no fields entry yet.
        if (!a (R, "fields"))
            x ("fields", defaultResourceFields.b ());

        try
        {
            // While the flag is set, the overridden reset does nothing, so a retry under /trash
            // keeps the request state of the first attempt.
            inErrorRecovery = true;
            c (url.b (), 1, "");
        }
        catch (ProtocolException e)
        {
            // Only 702, which handleError raises for "[trashed]" messages, leads to the trash
            // retry; any other error is rethrown.
            if (e.a () != 702)
                throw (e);

            // For example, ".../files/9" becomes ".../files/9/trash".
            url.a ("/trash");
            c (url.b (), 1, "");
        }
        finally
        {
            // The flag is cleared before reset, so this reset clears the request state.
            inErrorRecovery = false;
            reset ();
        }

        // Either response is read the same way, from its root.
        readResource ("/json", dest);
    }

    /**
     * Parses a sync state value.
     */
    private int parseSyncState (String syncState)
    {
        // Unknown or missing states become 0.
        if (A (syncState, "partially_synced") == 0)
            return (3);
        else if (A (syncState, "not_synced") == 0)
            return (2);
        else if (A (syncState, "synced") == 0)
            return (1);
        else
            return (0);
    }

    /**
     * Encodes a sync state value.
     */
    private void writeSyncState (int syncState, ByteBuffer dest)
    {
        switch (syncState)
        {
            // Only 1 and 2 produce text; 0 and any other value leave the buffer empty.
            case 0:         dest.d (); break;
            case 1:         dest.b ("synced"); break;
            case 2:         dest.b ("not_synced"); break;
            default:        dest.d (); break;
        }
    }

    /**
     * Encodes a thumbnail format value.
     */
    private void writeThumbnailFormat (int thumbnailFormat, ByteBuffer dest)
    {
        // Any value except 1 gives jpg.
        if (thumbnailFormat == 1)
            dest.b ("png");
        else
            dest.b ("jpg");
    }

    /**
     * Encodes a standardized thumbnail size value.
     */
    private void writeThumbnailSize (int thumbnailSize, ByteBuffer dest)
    {
        switch (thumbnailSize)
        {
            case 1:         dest.b ("64"); break;
            case 2:         dest.b ("94"); break;
            case 3:         dest.b ("128"); break;
            case 4:         dest.b ("160"); break;
            case 5:         dest.b ("256"); break;
            case 6:         dest.b ("320"); break;
            // 0 and any value outside 1-6 give 32.
            default:        dest.b ("32"); break;
        }
    }

    /**
     * Computes the SHA-1 digest of the specified data or file.
     */
    private void computeDigest
        (ByteArrayBuilder byteData, String path, boolean splitFile, boolean useBase64, ByteBuffer out)
    {
        // Always SHA-1. The file path, the data and uploadBuffer are all passed along, together
        // with the splitting and Base64 choices.
        a ("sha1", path, byteData, uploadBuffer, splitFile, useBase64, out);
    }

    /**
     * Checks to see if the specified Id value represents a folder resource type.
     */
    private boolean isFolderId (String resourceId)
    {
        // Needs more than two characters, so "d:" alone is not a folder Id; "d:trash" and "d:0"
        // both qualify.
        return (bd (resourceId) > 2 && e ("d:", resourceId, 2) == 0);
    }

    /**
     * Checks to see if the specified Id value represents a file resource type.
     */
    private boolean isFileId (String resourceId)
    {
        return (bd (resourceId) > 2 && e ("f:", resourceId, 2) == 0);
    }

    /**
     * Escapes a JSON Pointer segment.
     */
    private String escapePointer (String ptr)
    {
        // "~" is replaced before "/", as JSON Pointer requires. Otherwise the "~1" produced for
        // "/" would become "~01". For example, "a~b/c" gives "a~0b~1c".
        U.b (ptr);
        U.a ("~", "~0");
        U.a ("/", "~1");
        return (U.b ());
    }

    /**
     * Sends a list/search/version list request.
     */
    private void listItems (int type, String folder)
    {
        // Types come from the callers: 0 folder items, 1 search, 2 trash, 3 file versions.
        ByteBuffer url = new ByteBuffer ();
        boolean usingMarker = false;

        switch (type)
        {
            case 0:
            case 2:
                appendResourcePath ("/items", folder, url);

                // A limit is sent only for a positive maxResults, so -1 sends none.
                if (maxResults > 0)
                    h ("limit", maxResults);

                // Only folder lists ask for marker-based paging; trash lists page by offset.
                if (type == 0)
                    x ("usemarker", "true");

                // Paging continues only when the previous call had the same type, so switching
                // between folder and trash listings starts from the beginning.
                if (lastListType == type && itemMarker.e () > 0)
                    usingMarker = true;

                // The same itemMarker value is sent as marker for folder lists and as offset for
                // trash lists.
                if (usingMarker)
                    x (type == 0 ? "marker" : "offset", itemMarker.b ());

                break;

            case 1:
                url.b ("https://api.box.com/2.0/search");
                x ("query", folder);

                // Search has its own limit, maxSearchResults.
                if (maxSearchResults > 0)
                    h ("limit", maxSearchResults);

                if (searchOffset.e () > 0)
                    usingMarker = true;

                if (usingMarker)
                    x ("offset", searchOffset.b ());

                // The user's ancestor_folder_ids parameter has its "d:" prefixes removed in place.
                // For example, "d:12" is sent, and kept, as "12".
                int pos = b (queryParams, "ancestor_folder_ids");

                if (pos > -1)
                {
                    QueryEntry entry = (QueryEntry)queryParams.get (pos);
                    ByteBuffer temp = new ByteBuffer ();

                    temp.b (entry.b ());
                    temp.a ("d:", "");
                    entry.b (temp.b ());
                }

                break;

            case 3:
                appendResourcePath ("/versions", folder, url);

                if (maxResults > 0)
                    h ("limit", maxResults);

                if (versionOffset.e () > 0)
                    usingMarker = true;

                if (usingMarker)
                    x ("offset", versionOffset.b ());

                break;
        }

        // Version listings do not request the resource field list.
        if (type != 3)
            x ("fields", defaultResourceFields.b ());

        requestPending = true;
        c (url.b (), 1, "");

        // The collection is kept only for a continued page of the same type with t set. Otherwise
        // it is emptied before the new entries are read.
        if (!t || lastListType != type || !usingMarker)
            resources.clear ();

        // For version lists, the file Id is given to every item, because the version's own id goes
        // to u() in readResource.
        readFolderItems (type == 3 ? folder : "");

        switch (type)
        {
            case 0:
                // A next_marker that is present is stored, subject to ao(); otherwise the marker
                // is emptied, which ends folder paging.
                setItemMarker (E ("/json/next_marker") && !ao () ? Y () : "");
                break;

            case 1:
                readPagination (searchOffset);
                break;

            case 2:
                readPagination (itemMarker);
                break;

            case 3:
                readPagination (versionOffset);
                break;
        }

        // Recorded only after the response has been read, so a failed request does not change
        // which list type can continue.
        lastListType = type;
    }

    /**
     * Removes the "f:" or "d:" type prefix from a resource Id.
     */
    private String stripTypePrefix (String resourceId)
    {
        U.b (resourceId);
        // The first two characters are dropped only when the second one is ':'. For example,
        // "f:99" gives "99", while "99" is returned unchanged.
        if (U.f (1) == ':')
            U.c (2);
        return (U.b ());
    }

    /**
     * Reads a UserInfo object from an element in the current JSON document.
     */
    private void readUserInfo (UserInfo info)
    {
        // Each field is set only when present in the response, so with a custom
        // DefaultAccountFields the others keep the values set by userInfo.a().
        if (E ("/json/address"))
            info.a (Y ());

        if (E ("/json/created_at"))
            info.b (Y ());

        if (E ("/json/login"))
            info.c (Y ());

        if (E ("/json/enterprise/id"))
            info.d (Y ());

        if (E ("/json/id"))
            info.e (Y ());

        if (E ("/json/max_upload_size"))
            info.a (an ());

        if (E ("/json/modified_at"))
            info.f (Y ());

        if (E ("/json/name"))
            info.g (Y ());

        if (E ("/json/phone"))
            info.h (Y ());

        // Role and status text are turned into codes by parseRole and parseStatus.
        if (E ("/json/role"))
            info.a (parseRole (Y ()));

        if (E ("/json/status"))
            info.b (parseStatus (Y ()));

        // Tags are joined with commas into a single string.
        if (E ("/json/my_tags"))
        {
            StringList list = new StringList ();

            a (list);
            a (list, ",", U);
            info.i (U.b ());
        }

        if (E ("/json/space_amount"))
            info.b (an ());

        if (E ("/json/space_used"))
            info.c (an ());
    }

    /**
     * Reads metadata instances response data.
     */
    private void readMetadataInstances ()
    {
        ByteBuffer tempPath = new ByteBuffer ();

        B ("/json/entries");

        int count = T ();

        // Entries are addressed from 1, so the paths run "/json/entries/[1]" through "[count]".
        for (int i = 1; i <= count; i++)
        {
            tempPath.b ("/json/entries/[%d]", new Object [] {i});
            readMetadataInstance (tempPath.b ());
        }
    }

    /**
     * Reads a metadata instance.
     */
    private void readMetadataInstance (String parentPath)
    {
        ByteBuffer tempId = new ByteBuffer ();
        ByteBuffer tempScope = new ByteBuffer ();
        ByteBuffer tempSchema = new ByteBuffer ();

        i (parentPath, "/$parent");
        tempId.b (Y ());
        // The $parent value is turned into a prefixed Id. For example, "file_123" gives "f:123"
        // and "folder_5" gives "d:5".
        tempId.a ("file_", "f:");
        tempId.a ("folder_", "d:");
        i (parentPath, "/$scope");
        tempScope.b (Y ());
        i (parentPath, "/$template");
        tempSchema.b (Y ());
        B (parentPath);

        // Each child of the instance object is visited in order.
        for (JsonEntry entry = c.k ().g (); entry != null; entry = entry.h ())
        {
            // Fields starting with '$' describe the instance itself.
            if (e ("$", entry.d (), 1) != 0)
            {
                MetadataOperation item = new MetadataOperation ();

                // Every item from one instance gets the same resource Id, scope and template, and
                // the key comes from the field name.
                item.d (tempId.b ());
                item.a (tempScope.b ());
                item.b (tempSchema.b ());
                item.c (entry.d ());
                readMetadataField (entry, item);
                metadataItems.add (item);
                // The listener is told about each item as it is added.
                onEntry (item.e (), item.h (), item.i (),
                    item.b (), item.c (), item.f ());
            }
        }
    }

    /**
     * Reads a metadata field.
     */
    private void readMetadataField (JsonEntry entry, MetadataOperation dest)
    {
        // Type codes other than 1 to 5 throw 600.
        int type = entry.c ();

        switch (type)
        {
            default:
                throw (new ProtocolException (600, "Could not parse metadata item type."));

            case 1:
                // For code 1, the children's non-empty values are joined with commas. For example,
                // values x and y give "x,y".
                dest.b (2);

                ByteBuffer temp = new ByteBuffer ();

                for (JsonEntry child = entry.g (); child != null; child = child.h ())
                {
                    if (bd (child.m ()) > 0)
                    {
                        if (temp.e () > 0)
                            temp.a (',');

                        temp.a (child.m ());
                    }
                }

                dest.f (temp.b ());
                return;

            case 2:
            case 4:
                break;

            case 3:
                // Code 3 also sets b(1); codes 2 and 4 only copy the value.
                dest.b (1);
                break;

            case 5:
                // Code 5 leaves the value unset.
                return;
        }

        dest.f (entry.m ());
    }

    /**
     * Reads a list of folder items from the current JSON response data.
     */
    private void readFolderItems (String folderId)
    {
        ByteBuffer tempPath = new ByteBuffer ();

        B ("/json/entries");

        int count = T ();

        for (int i = 1; i <= count; i++)
        {
            tempPath.b ("/json/entries/[%d]", new Object [] {i});

            i (tempPath.b (), "/type");
            // Entries whose type is web_link are skipped; every other entry is read as a file,
            // folder or version.
            if (A ("web_link", Y ()) != 0)
            {
                ResourceItem item = new ResourceItem ();

                // The Id set here stays only for versions; for files and folders readResource
                // replaces it with the entry's own id.
                item.i (folderId);
                readResource (tempPath.b (), item);
                resources.add (item);
                onResourceLoaded (item.j (), item.m (), item.f (),
                    item.B (), item.e (), item.l (), item.w (),
                    item.C (), item.g (), item.i (), item.z (), item.q ());
            }
        }
    }

    /**
     * Reads a resource description.
     */
    private void readResource (String basePath, ResourceItem dest)
    {
        ByteBuffer temp = new ByteBuffer ();
        boolean isVersion;

        i (basePath, "/type");
        temp.b (Y ());
        // A file_version is treated as a file, and its id goes to u() instead of the resource Id.
        isVersion = temp.c ("file_version");

        // Any other type throws 600, so one unsupported entry stops the rest of the listing.
        if (isVersion || temp.f ("file"))
            dest.c (0);
        else if (temp.c ("folder"))
            dest.c (1);
        else
            throw (new ProtocolException (600, "Couldn't parse resource; unsupported type."));

        if (j (basePath, "/content_created_at") && !ao ())
            dest.a (Y ());

        if (j (basePath, "/content_modified_at") && !ao ())
            dest.b (Y ());

        if (j (basePath, "/created_by/login"))
            dest.c (Y ());

        if (j (basePath, "/created_at") && !ao ())
            dest.d (Y ());

        if (j (basePath, "/description"))
            dest.e (Y ());

        if (j (basePath, "/etag") && !ao ())
            dest.f (Y ());

        if (j (basePath, "/expires_at") && !ao ())
            dest.g (Y ());

        if (j (basePath, "/sha1"))
            dest.h (Y ());

        if (j (basePath, "/id"))
        {
            if (isVersion)
                dest.u (Y ());
            else
                dest.i (buildResourceId (Y (), dest.B () == 0));
        }

        if (j (basePath, "/modified_by/login"))
            dest.j (Y ());

        if (j (basePath, "/modified_at"))
            dest.k (Y ());

        if (j (basePath, "/name"))
            dest.l (Y ());

        if (j (basePath, "/owned_by/login"))
            dest.m (Y ());

        // A parent is always a folder, so it always gets "d:".
        if (j (basePath, "/parent/id"))
            dest.n (buildResourceId (Y (), false));

        if (j (basePath, "/purged_at") && !ao ())
            dest.o (Y ());

        // The link details are read only when a shared_link is present and ao() does not hold.
        if (j (basePath, "/shared_link") && !ao ())
        {
            if (j (basePath, "/shared_link/url"))
                dest.p (Y ());

            if (j (basePath, "/shared_link/effective_access"))
                dest.a (parseEffectiveAccess (Y ()));

            if (j (basePath, "/shared_link/permissions/can_download"))
                dest.a (aj ());

            if (j (basePath, "/shared_link/download_url") && !ao ())
                dest.q (Y ());

            if (j (basePath, "/shared_link/unshared_at") && !ao ())
                dest.r (Y ());

            if (j (basePath, "/shared_link/is_password_enabled"))
                dest.b (aj ());
        }

        if (j (basePath, "/size"))
            dest.a (an ());

        if (j (basePath, "/sync_state"))
            dest.b (parseSyncState (Y ()));

        if (j (basePath, "/tags"))
        {
            StringList list = new StringList ();

            a (list);
            // Tags are joined with commas, the form updateResourceFields splits again when
            // sending.
            a (list, ",", temp);
            dest.s (temp.b ());
        }

        // Any item_status other than active sets c(true).
        if (j (basePath, "/item_status"))
            dest.c (A ("active", Y ()) != 0);

        if (j (basePath, "/trashed_at") && !ao ())
            dest.t (Y ());

        // A nested file_version id, when present, overwrites a value set by u() earlier in this
        // method.
        if (j (basePath, "/file_version/id"))
            dest.u (Y ());
    }

    /**
     * Reads a resource Id from a JSON response.
     */
    private String readResourceId (boolean isFile)
    {
        // The top-level id is tried first, then the id of the first entry; neither gives 600.
        if (E ("/json/id"))
            return (buildResourceId (Y (), isFile));
        else if (j ("/json/entries", "/[1]/id"))
            return (buildResourceId (Y (), isFile));
        else
            throw (new ProtocolException (600, "Cannot parse resource Id from response."));
    }

    /**
     * Reads upload session data.
     */
    private void readSession ()
    {
        B ("/json/session_endpoints/status");
        // The session status URL becomes resumeUrl, the base of later part, commit and abort
        // requests.
        resumeUrl.b (Y ());
        B ("/json/session_expires_at");
        uploadExpDate.b (Y ());
        B ("/json/part_size");
        B = am ();
        B ("/json/num_parts_processed");
        // J is part_size times num_parts_processed. For example, a part size of 8,388,608 with 3
        // parts done gives 25,165,824, the start offset used in uploadChunk's Content-Range.
        J = B * an ();
    }

    /**
     * Builds a file or folder resource Id from a raw Id.
     */
    private String buildResourceId (String rawId, boolean isFile)
    {
        U.b (isFile ? "f:" : "d:");
        U.a (rawId);
        return (U.b ());
    }

    /**
     * Creates an upload session and reads its data.
     */
    private void createUploadSession (String path, String data)
    {
        // Prepared, so the user's queryParams do not reach the session request.
        requestPrepared = true;
        g_ ("application/json");
        c (path, 2, data);
        // The session response immediately sets resumeUrl, uploadExpDate, B and J.
        readSession ();
    }

    /**
     * Reads all uploaded parts of a resumable upload session.
     */
    private void readUploadedParts (ByteBuffer uploadedParts)
    {
        ByteBuffer url = new ByteBuffer ();

        z (resumeUrl.b (), "ResumeURL must be set before attempting to retrieve list of already uploaded fragments.");
        url.b (resumeUrl.b ());
        url.a ("/parts");
        g_ ("");
        // Emptied first, so the result holds only the parts listed by the server.
        uploadedParts.d ();

        ByteBuffer offset = new ByteBuffer ();

        do
        {
            requestPrepared = true;
            // The first page is requested without offset; later pages use the offset found by
            // readPagination.
            if (offset.e () > 0)
                x ("offset", offset.b ());
            c (url.b (), 1, "");
            c.g (true);

            // A missing entries array aborts the upload with 600.
            if (!a ("/json/entries", offset))
                throw (new ProtocolException (600, "Failed to commit resumable upload."));

            // Keep only the contents of the JSON array.
            offset.a (offset.b ('[') + 1, offset.c (']'));
            // For example, [{"a":1}] leaves {"a":1}. The pages are then joined with commas into
            // one list for the commit body.
            offset.f ();

            if (uploadedParts.e () > 0)
                uploadedParts.a (',');

            uploadedParts.a (offset.b ());
            // The same buffer that held the page text now gets the next offset; an empty offset
            // ends the loop.
            readPagination (offset);
        } while (offset.e () > 0);
    }

    /**
     * Creates a new file or updates an existing file.
     */
    private void uploadFile (ResourceItem fileInfo, boolean isUpdate)
    {
        // A resume needs both M and a positive J, and then requires resumeUrl; without it, 609 is
        // thrown.
        boolean resuming = M && J > 0;

        if (resuming && resumeUrl.e () == 0)
            throw (new ProtocolException (609, "UploadSessionId must be set before attempting to resume an upload."));

        eq ();

        long size;
        ByteBuffer sessionPath = new ByteBuffer ();
        boolean needPartCheck;
        boolean createdSession;

        needPartCheck = false;
        createdSession = false;
        size = a (uploadBuffer);

        // Only files are uploaded. An update with zero size skips the upload entirely, so
        // updateResource without new data only changes the fields.
        if (fileInfo.B () == 0 && (size != 0 || !isUpdate))
        {
            if ((size > 0 || P != null) && ba ())
            {
                c (sessionPath);
                a (sessionPath.b (), true, uploadBuffer, P);
                createdSession = true;
                size = M (sessionPath.b ());
            }

            // needPartCheck selects the session upload; otherwise a simple multipart upload is
            // made.
            if (resuming || (M && size > 0))
                needPartCheck = true;

            long partSize;

            partSize = -1;
            // A part size is read only when a session is used, no temp file was created, and P is
            // not null.
            if (needPartCheck && !createdSession && P != null)
                partSize = aZ ();

            boolean computeHashes = cY ();
            ByteBuffer requestBody = new ByteBuffer ();
            ByteBuffer extraData = new ByteBuffer ();
            ByteBuffer userData = new ByteBuffer ();

            try
            {
                userData.b (t_ ());
                extraData.b (v_ ());
                ev ();
                // S is set for the duration, so sendBody does not call ev() between the requests
                // of one upload.
                S = true;

                // A resume skips the attributes body, because the session already exists.
                if (!resuming)
                {
                    aa ();
                    b.x ();

                    // New files send "name" in a simple upload and "file_name" when a session is
                    // created.
                    if (!isUpdate)
                        h (!needPartCheck ? "name" : "file_name", fileInfo.m ());

                    if (needPartCheck)
                    {
                        // A session needs the total size, and for new files the folder_id without
                        // its prefix.
                        a ("file_size", size);
                        if (!isUpdate)
                            h ("folder_id", stripTypePrefix (fileInfo.o ()));
                    }
                    else
                    {
                        a ("content_modified_at", clientModifiedTime.b (), 2);

                        if (!isUpdate)
                        {
                            a ("content_created_at", clientCreatedTime.b (), 2);
                            b.i ("parent");
                            b.x ();
                                h ("id", stripTypePrefix (fileInfo.o ()));
                            b.y ();
                        }
                    }

                    b.y ();
                    requestBody.b (b.c ());

                    // An empty object is dropped so that sendMultipartUpload adds no attributes
                    // part.
                    if (requestBody.c ("{}"))
                        requestBody.d ();
                }

                ByteBuffer uploadURL = new ByteBuffer ();

                uploadURL.b ("https://upload.box.com/api/2.0/files");

                // Updates address the existing file. For example, "f:123" gives ".../files/123",
                // and the suffixes follow.
                if (isUpdate && !resuming)
                    uploadURL.a ("/%s", new Object [] {stripTypePrefix (fileInfo.j ())});

                if (needPartCheck)
                {
                    if (!resuming)
                    {
                        // For example, a new file gets ".../files/upload_sessions" and an update
                        // ".../files/123/upload_sessions".
                        uploadURL.a ("/upload_sessions");
                        createUploadSession (uploadURL.b (), requestBody.b ());
                    }

                    if (partSize > -1)
                        I (false);

                    a (size, uploadBuffer, sessionPath.b ());

                    ByteBuffer digestValue = new ByteBuffer ();
                    ByteBuffer uploadedParts = new ByteBuffer ();

                    f (partSize);
                    // uploadedParts first holds the Base64 SHA-1 of the whole file for the Digest
                    // line. It is reused only after that line has been built, when
                    // readUploadedParts empties it and fills it with the part list.
                    computeDigest (null, sessionPath.b (), computeHashes, true, uploadedParts);
                    digestValue.b ("Digest: sha=%s\r\n", new Object [] {uploadedParts.b ()});

                    // Updates with a known etag send If-Match at commit time.
                    if (isUpdate && bd (fileInfo.g ()) > 0)
                        digestValue.a ("If-Match: %s\r\n", new Object [] {fileInfo.g ()});

                    m (digestValue.b ());
                    readUploadedParts (uploadedParts);
                    g_ ("application/json");
                    aa ();
                    b.x ();

                    // A modified time is sent inside attributes only when clientModifiedTime is
                    // set.
                    if (clientModifiedTime.e () > 0)
                    {
                        b.i ("attributes");
                        b.x ();
                        h ("content_modified_at", clientModifiedTime.b ());
                        b.y ();
                    }

                    b.i ("parts");
                    b.z ();
                    b.j (uploadedParts.b ());
                    b.A ();
                    b.y ();
                    // The commit goes to resumeUrl followed by /commit, with the collected parts
                    // array as its body.
                    uploadURL.b (resumeUrl.b ());
                    uploadURL.a ("/commit");
                    requestPrepared = true;
                    c (uploadURL.b (), 2, b.c ());
                }
                else
                {
                    uploadURL.a ("/content");
                    // Only updates pass the etag, so new files are created without If-Match.
                    sendMultipartUpload
                        (uploadURL.b (), fileInfo.m (), isUpdate ? fileInfo.g () : "",
                         requestBody, sessionPath.b ());
                }
            }
            finally
            {
                // The session file is removed only if this call created it; the saved g_ and m
                // values are restored even when a request throws.
                if (createdSession)
                    L (sessionPath.b ());

                g_ (userData.b ());
                m (extraData.b ());
                S = false;
                reset ();
                I (computeHashes);
            }

            return;
        }
    }

    /**
     * Reads the size of an existing file; returns -1 if it cannot be determined.
     */
    private long readFileSize (String fileId, String versionId)
    {
        // Ids without "f:" return -1 without any request.
        if (!isFileId (fileId))
            return (-1);

        ByteBuffer url = new ByteBuffer ();
        long result = -1;

        appendResourcePath ("", fileId, url);
        // The version and a fields list of only size keep the lookup small.
        y ("version", versionId);
        x ("fields", "size");

        try
        {
            // Any ProtocolException from the request is swallowed, so the caller sees -1 rather
            // than an error.
            c (url.b (), 1, "");
            if (E ("/json/size"))
                result = an ();
        }
        catch (ProtocolException e)
        {
        }

        return (result);
    }

    /**
     * Updates resource fields.
     */
    private void updateResourceFields (ResourceItem info, boolean isCopy)
    {
        ByteBuffer temp = new ByteBuffer ();

        aa ();
        b.x ();
            // temp holds the stripped parent Id first; parent is written only when that is
            // non-empty.
            temp.b (stripTypePrefix (info.o ()));

            if (temp.e () > 0)
            {
                b.i ("parent");
                b.x ();
                    h ("id", temp.b ());
                b.y ();
            }

            // Copy mode (used by moveResource) sends only the name besides the parent.
            if (isCopy)
                a ("name", info.m (), 2);
            else
            {
                StringList list = new StringList ();

                h ("name", info.m ());
                h ("description", info.f ());
                // The tags text is split at commas. For example, "a,b" becomes two entries.
                a (info.y (), ",", list);
                a ("tags", list, 2);

                // Only folders (B() of 1) send sync_state; temp is reused for its text after the
                // parent Id has been written.
                if (info.B () == 1)
                {
                    writeSyncState (info.x (), temp);
                    a ("sync_state", temp.b (), 2);
                }
            }

        b.y ();

        ByteBuffer url = new ByteBuffer ();
        ByteBuffer matchHeader = new ByteBuffer ();
        ByteBuffer userData = new ByteBuffer ();

        appendResourcePath ("", info.j (), url);
        userData.b (v_ ());

        // If-Match is sent only for a known etag, so edits made after a newer server change fail.
        if (bd (info.g ()) > 0)
            matchHeader.b ("If-Match: %s\r\n", new Object [] {info.g ()});

        try
        {
            requestPrepared = true;
            m (matchHeader.b ());
            // The full field list is requested so updateResource can read the updated item from
            // this response.
            x ("fields", defaultResourceFields.b ());
            c (url.b (), 5, b.c ());
        }
        finally
        {
            // The saved m value is restored and reset runs even on failure.
            m (userData.b ());
            reset ();
        }
    }

    /**
     * Creates or updates the shared link of a resource, or removes it.
     */
    private void updateSharedLink (String resourceId, boolean removeLink)
    {
        aa ();
            b.x ();

            if (removeLink)
                C ("shared_link");
            else
            {
                ByteBuffer access = new ByteBuffer ();

                // The access code is encoded as open, company or collaborators.
                writeCollaborationScope (createLinkAccess, access);
                b.i ("shared_link");
                b.x ();
                    h ("access", access.b ());
                    a ("unshared_at", linkExpiration.b (), 2);

                    // The literal "null" removes the password, another value sets it, and an empty
                    // value leaves it out.
                    if (linkPassword.c ("null"))
                        C ("password");
                    else if (linkPassword.e () > 0)
                        h ("password", linkPassword.b ());

                    // Permissions are omitted for collaborators access (2).
                    if (createLinkAccess != 2)
                    {
                        b.i ("permissions");
                        b.x ();
                            a ("can_download", createLinkAllowDownloads);
                        b.y ();
                    }

                b.y ();
            }

        b.y ();

        ByteBuffer url = new ByteBuffer ();

        appendResourcePath ("", resourceId, url);
        // Only shared_link is requested, so createSharedLink can read its URL from a small
        // response.
        x ("fields", "shared_link");
        requestPrepared = true;
        c (url.b (), 5, b.c ());
    }

    /**
     * Sends a multipart file upload request.
     */
    private void sendMultipartUpload
        (String url, String name, String matchEtag, ByteBuffer attrs, String path)
    {
        ByteBuffer headerValue = new ByteBuffer ();

        // The digest is computed from the file at path with useBase64 false.
        if (hashSimpleUploads)
        {
            ByteBuffer digest = new ByteBuffer ();

            computeDigest (null, path, false, false, digest);
            headerValue.b ("Content-MD5: %s\r\n", new Object [] {digest.b ()});
        }

        if (bd (matchEtag) > 0)
            headerValue.a ("If-Match: %s\r\n", new Object [] {matchEtag});

        multipartData.m ();

        // The attributes part is added only when the JSON text is non-empty, which uploadFile
        // ensures by clearing "{}".
        if (attrs.e () > 0)
        {
            MultipartPart part = new MultipartPart ();

            part.a (4);
            part.l ("Content-Disposition: form-data; name=\"attributes\"\r\nContent-Type: application/json\r\n");
            part.b (ByteCodec.n (attrs.b ()));
            multipartData.w ().addElement (part);
        }

        MultipartPart part = new MultipartPart ();

        // The content source is chosen in order: the file path, then P, then aP() when C.a() is
        // positive, then uploadBuffer. With none of them, the part has no content.
        if (bd (path) > 0)
            part.m (path);
        else if (P != null)
            part.b (P);
        else if (C.a () > 0)
            part.m (aP ());
        else if (uploadBuffer.e () > 0)
            part.p = uploadBuffer.b ();

        ByteBuffer temp = new ByteBuffer ();

        temp.b
            ("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n" +
             "Content-Type: application/octet-stream\r\n", new Object [] {name});
        part.a (4);
        part.l (temp.b ());
        multipartData.w ().addElement (part);

        boolean deleteFile = false;

        try
        {
            // A temp file makes the body go out from disk with an empty in-memory body; otherwise
            // the whole body is built in memory.
            if (uploadTempFile.e () > 0)
            {
                deleteFile = true;
                multipartData.a (uploadTempFile.b ());
                multipartData.k ();
                aC (uploadTempFile.b ());
            }
            else
                multipartData.l ();

            ByteBuffer mimeType = new ByteBuffer ();

            // The boundary of the built body goes into the multipart/form-data value given to g_.
            mimeType.b ("multipart/form-data; boundary=\"%s\"", new Object [] {multipartData.o ()});
            g_ (mimeType.b ());
            m (headerValue.b ());
            requestPrepared = true;

            if (deleteFile)
            {
                h (M (uploadTempFile.b ()));
                c (url, 2, "");
            }
            else
            {
                byte [] reqBody = multipartData.r ();

                // The length is taken from the body built in memory.
                h (reqBody.length);
                a (url, 2, reqBody, reqBody.length, true);
            }
        }
        finally
        {
            // The temp file is removed even when the request fails.
            if (deleteFile)
                L (uploadTempFile.b ());
        }
    }

    /**
     * Uploads a single chunk of a resumable upload operation.
     */
    @Override
    protected void uploadChunk
        (ByteArrayBuilder chunk, long totalSize)
    {
        // Prepared, so chunk requests to the session URL get none of the user's queryParams.
        requestPrepared = true;

        ByteBuffer digestValue = new ByteBuffer ();
        ByteBuffer headerValue = new ByteBuffer ();

        computeDigest (chunk, "", false, true, digestValue);
        // The range runs from J to J plus chunk length minus 1. For example, J 0, a 1000-byte
        // chunk and total 5000 give "bytes 0-999/5000", followed by the chunk's Base64 SHA-1.
        headerValue.b
            ("Content-Range: bytes %lld-%lld/%lld\r\nDigest: sha=%s\r\n",
             Long.valueOf (J), Long.valueOf (J + chunk.e () - 1), Long.valueOf (totalSize),
             digestValue.b ());
        m (headerValue.b ());
        g_ ("application/octet-stream");
        a (resumeUrl.b (), 5, chunk.b (), chunk.e (), true);
        // J advances only after the request returns, so a failed chunk is sent again from the same
        // offset.
        J += chunk.e ();
    }

    /**
     * Builds a request URL from the specified string and the query parameters.
     */
    private void buildUrl (String source, ByteBuffer url)
    {
        url.b (source);
        url.g ();

        // The user's queryParams are skipped for prepared requests.
        if (!requestPrepared)
        {
            for (int i = 0; i < queryParams.size (); i++)
            {
                QueryEntry entry = (QueryEntry)queryParams.get (i);
                x (entry.a (), entry.b ());
            }
        }

        // A query string already in the source is moved into the parameters. For example,
        // "x?limit=5&flag" leaves "x" with limit=5 and flag as an empty value.
        int pos = url.b ('?');

        // Move a query string already present in the URL to the query parameters.
        if (pos > -1)
        {
            StringList params = new StringList ();

            a (url.d (pos + 1), "&", params);
            url.a (0, pos);

            ByteBuffer name = new ByteBuffer ();
            ByteBuffer value = new ByteBuffer ();
            int sepPos;

            for (int i = 0; i < params.a (); i++)
            {
                name.b (params.a (i));
                sepPos = name.b ('=');

                if (sepPos >= 0 && sepPos < name.e () - 1)
                {
                    // A piece that starts with "=" has no name and is dropped.
                    if (sepPos <= 0)
                        continue;

                    value.b (name.d (sepPos + 1));
                    name.a (0, sepPos);
                }
                else
                    value.d ();

                x (name.b (), value.b ());
            }
        }

        for (int i = 0; i < R.size (); i++)
        {
            QueryEntry entry = (QueryEntry)R.get (i);
            // Parameters are appended in order, the first after "?" and the rest after "&".
            url.a (i > 0 ? '&' : '?');
            url.l (entry.a ());
            url.a ('=');
            url.l (entry.b ());
        }
    }

    /**
     * Sends the specified request body with the specified HTTP method to the specified URL.
     */
    @Override
    protected void sendBody
        (String url, int method, byte [] body, int length, boolean sync)
    {
        // A negative length means the whole array is sent.
        if (length < 0)
            length = body.length;

        // Authorization from oauthClient.f() is passed to the base class only while the
        // contentType field is empty, so a value set through h_ takes precedence.
        if (oauthClient.b () && contentType.e () == 0)
        {
            if (oauthClient.e ())
                oauthClient.a (false);

            super.h_ (oauthClient.f ());
        }

        ByteBuffer builtUrl = new ByteBuffer ();
        ByteBuffer userData = new ByteBuffer ();

        try
        {
            // Pending requests run with an empty g_ value, and the saved value is put back in the
            // finally block.
            if (requestPending)
            {
                userData.b (t_ ());
                g_ ("");
            }

            buildUrl (url, builtUrl);
            ao (builtUrl.b ());
            b (body, 0, length);
            a (method, sync);
        }
        finally
        {
            // Only a non-empty saved value is restored.
            if (userData.e () > 0)
                g_ (userData.b ());

            // Inside uploadFile, S is true and ev() is skipped between the upload's requests.
            if (!S)
                ev ();

            eu ();
            // Each request ends with reset, which clears requestPending and requestPrepared unless
            // a trash retry is in progress.
            reset ();
        }
    }

    /**
     * Resets the request state unless a request is being retried.
     */
    @Override
    protected void reset ()
    {
        // During a fetchResource retry nothing is reset, not even the base state.
        if (!inErrorRecovery)
        {
            requestPending = requestPrepared = false;
            super.reset ();
        }
    }

    /**
     * Parses an error response and throws the matching exception.
     */
    @Override
    protected void handleError (ByteBuffer data)
    {
        ByteBuffer msg = new ByteBuffer ();

        // The error body is parsed, and the message is built as "Server Error [code]" followed by
        // ": message" when a message exists. Unparseable data gives a fixed text instead.
        ab ();

        try
        {
            c.a (data.b ());
            c.u ();
            c.g ("/json/code");
            msg.b ("Server Error [%s]", new Object [] {Y ()});
            if (E ("/json/message"))
                msg.a (": %s", new Object [] {Y ()});
        }
        catch (Exception e)
        {
            msg.b ("Unable to parse the response error from the received data.");
        }

        // The code text picks the exception. unauthorized, invalid_grant and
        // access_denied_insufficient_permissions give 603; a message containing "[trashed]" gives
        // 702, which fetchResource retries under /trash; everything else gives 600.
        if (msg.j ("unauthorized") || msg.j ("invalid_grant") ||
            msg.j ("access_denied_insufficient_permissions"))
            throw (new ProtocolException (603, msg.b ()));
        else if (msg.j ("[trashed]"))
            throw (new ProtocolException (702, msg.b ()));
        else
            throw (new ProtocolException (600, msg.b ()));
    }

    /**
     * Forwards the progress notification to the listener.
     */
    @Override
    public void onChunkProgress (int chunksUploaded, int totalChunks, boolean [] cancel)
    {
        // The cancel array goes to the listener as is, so a value the listener stores in it is
        // visible to the caller.
        if (listener != null)
            listener.onChunkProgress (chunksUploaded, totalChunks, cancel);
    }

    /**
     * Notifies the listener that a metadata entry has been loaded.
     */
    @Override
    public void onEntry (String internalId, String externalId, int resourceType,
        String sharedLink, String downloadLink, String date)
    {
        // Without a listener, metadata items are still added to metadataItems; only the
        // notification is dropped.
        if (listener != null)
            listener.onEntry (internalId, externalId, resourceType, sharedLink, downloadLink, date);
    }

    /**
     * Notifies the listener that a resource has been loaded.
     */
    @Override
    public void onResourceLoaded (String resourceId, String name, String parentId,
        int resourceType, String description, String tags, long size, String expDate,
        String etag, String rootParentId, boolean isShared, String shareURL)
    {
        // Called for each item that loadResource and readFolderItems add, after the item is in the
        // resources collection.
        if (listener != null)
            listener.onResourceLoaded
                (resourceId, name, parentId, resourceType, description, tags, size, expDate,
                 etag, rootParentId, isShared, shareURL);
    }
}
