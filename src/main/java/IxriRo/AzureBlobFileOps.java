/*
 * Maps path-based file operations onto the blob-storage calls inherited from AzureBlobClient. Each
 * public method splits its path with PathUtil.split into a container name and a blob path, selects
 * the container, then lists, creates, puts, deletes or moves blobs through the base client.
 * Listings repeat until the returned continuation marker is empty. traverse and overwriteFile set
 * the shared prefix state only for their own listing and reset it in finally blocks.
 */
package IxriRo;

class AzureBlobFileOps extends AzureBlobClient {
  /**
   * Raised during an existence check and during the prefix listing in overwriteFile, and lowered
   * when that work ends.
   */
  public boolean busy = false;

  public AzureBlobFileOps(Object owner, Object schemas) {
    super(owner, schemas);
    
  }

  /**
   * Returns true when getBlobProperties succeeds and false when it throws ProtocolException; any
   * other exception propagates with busy left true.
   */
  private boolean exists(String aLocalPath) {
    boolean existsFile = false;
    busy = true;
    try {
      // check for the file.
      getBlobProperties(aLocalPath);
      existsFile = true;
    } catch (ProtocolException pex) {
    }
    busy = false;
    return existsFile;
  }

  /**
   * Rejects an empty container name with error 604 before any remote call, otherwise makes it the
   * container for the calls that follow.
   */
  private void requireRemotePath(ByteTextBuffer name) {
    if (name.length() == 0) {
      throw new ProtocolException(604, "RemotePath must be specified.");
    }
    setContainer(name.getValue());
  }

  public void deleteFile(String path) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);

    requireRemotePath(name);

    // A path naming only a container fails with 604, so this method never deletes a container.
    if (pName.length() == 0) {
      throw new ProtocolException(604, "Invalid file name.");
    }
    deleteBlob(pName.getValue(), 0);
  }

  public void deleteDirectory(String path) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);

    requireRemotePath(name);

    if (pName.length() == 0) {
      throw new ProtocolException(604, "Invalid file name.");
    }
    // removeFolder receives the blob path as split, with no trailing slash added.
    removeFolder(pName.getValue());
  }

  public void traverse(String path, boolean nonRecurse) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);

    // With no container in the path, containers are listed page by page until getContainerMarker
    // returns an empty marker.
    if (name.length() == 0) {
      do {
        listContainers();
      } while (safeLength(getContainerMarker()) > 0);
    } else {
      setContainer(name.getValue());
      if (!nonRecurse)
        setDelimiter("/");

      if (pName.length() > 0) {
        // A trailing slash confines the prefix to the folder: docs becomes docs/, which matches
        // docs/a.txt but not docs2/a.txt.
        if (!pName.endsWith("/"))
          pName.append("/");

        setPrefix(pName.getValue());
        setFilterByPrefix(true);
      }

      try {
        do {
          listBlobs();
        } while (safeLength(getBlobMarker()) > 0);
      } finally {
        // Reset even when listBlobs throws, so later listings on this client are not filtered by
        // this call's delimiter or prefix.
        setDelimiter("");
        setPrefix("");
        setFilterByPrefix(false);
      }
    }
  }

  public void downloadFile(String path) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);
    requireRemotePath(name);
    // A container-only path creates the container; otherwise a blob named with a trailing slash is
    // put, e.g. dir becomes dir/.
    if (pName.length() == 0) {
      createContainer();
    } else {
      if (!pName.endsWith("/"))
        pName.append("/");
      putBlob(pName.getValue(), 0, -1);
    }
  }

  public void overwriteFile(String path) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);
    requireRemotePath(name);
    // A container-only path deletes the whole container; otherwise the blobs under the folder
    // prefix are deleted.
    if (pName.length() == 0) {
      deleteContainer();
    } else {
      if (!pName.endsWith("/"))
        pName.append("/");
      busy = true;
      // see which remote files we can delete
      try {
        // All pages are listed first, so every name under the prefix is known before any deletion
        // starts.
        setPrefix(pName.getValue());
        do {
          listBlobs();
        } while (safeLength(getBlobMarker()) > 0);
      } finally {
        busy = false;
        setPrefix("");
      }

      Object acls = null;

      // Blobs whose names differ from the folder name are deleted first; the folder blob, e.g.
      // dir/, is deleted last and unconditionally, even if the listing did not return it.
      for (int i = 0; i < getBlobs().size(); i++) {
        String rName = getBlobs().get(i).getName();
        if (!pName.contentEquals(rName))
          deleteBlob(rName, 0);
      }

      deleteBlob(pName.getValue(), 0);
    }
  }

  public void uploadFile(String path) {
    ByteTextBuffer name = new ByteTextBuffer();
    ByteTextBuffer pName = new ByteTextBuffer();
    PathUtil.split(path, name, pName, true);
    requireRemotePath(name);
    if (pName.length() == 0)
      throw new ProtocolException(604, "Cannot upload files to the root of an AzureBlob account.");
    else {

      // Unless overwrite is set, an existing blob at the path fails with 608 before any data is
      // sent.
      if (!overwrite) {
        if (exists(pName.getValue()))
          throw new ProtocolException(608, "Item with the same name already exists.");
      }
      putBlob(pName.getValue(), 0, -1);
    }
  }

  public void renameItem(String oldPath, String newPath) {
    ByteTextBuffer oldtn = new ByteTextBuffer();
    ByteTextBuffer toldpn = new ByteTextBuffer();
    ByteTextBuffer newtn = new ByteTextBuffer();
    ByteTextBuffer tnewpn = new ByteTextBuffer();
    PathUtil.split(oldPath, oldtn, toldpn, true);
    PathUtil.split(newPath, newtn, tnewpn, true);
    // The old container is validated last, so it stays selected when moveBlob runs; the new
    // container name is passed to moveBlob separately.
    requireRemotePath(newtn);
    requireRemotePath(oldtn);
    if (toldpn.length() == 0) {
      throw new ProtocolException(604, "Invalid file name.");
    }
    if (tnewpn.length() == 0) {
      throw new ProtocolException(604, "Invalid file name.");
    }
    moveBlob(toldpn.getValue(), tnewpn.getValue(), newtn.getValue());
  }
}
