/*
 * Maps file-system style calls onto a bucket-and-object storage client. Each call splits its
 * remote path into a container, used as the bucket, and an object path. The client's shared
 * bucket, prefix, delimiter and marker are set as needed before the storage call runs. Directories
 * are objects whose names end in "/".
 */
package IxriRo;

class StorageFileSystem extends ObjectStorageClient {
	private DriveListener home;
	
    public StorageFileSystem(Object owner, Object settings, DriveListener home) {
        super(owner, settings);
        this.home = home;
    }

    /**
     * Any ProtocolException from the lookup counts as the item being absent.
     */
    private boolean existsItem(String path) {
        try {
            this.getObjectInfo(path);
            return true;
        } catch (ProtocolException e) {
            return false;
        }
    }

    private void requireRemotePath(ByteTextBuffer container) {
        if(container.length() == 0) {
            // Error 604 is thrown when the path names no container.
            throw new ProtocolException(604, "RemotePath must be specified.");
        } else {
            // Sets the client's current bucket as a side effect, so later calls act on that
            // bucket.
            this.setBucket(container.getText());
        }
    }

    public void deleteFile(String remotePath) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        this.requireRemotePath(container);
        this.deleteObject(path.getText());
    }

    public void downloadFile(String remotePath) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        this.requireRemotePath(container);
        this.getObject(path.getText());
    }

    public void listFiles(String remotePath, boolean recursive) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        // With no container, the buckets themselves are listed.
        if(container.length() == 0) {
            this.listBuckets();
        } else {
            this.setBucket(container.getText());
            if(!recursive) {
                // The "/" delimiter limits the listing to one level unless recursive is set.
                this.setDelimiter("/");
            }

            if(path.length() > 0) {
                if(!path.endsWith("/")) {
                    // The prefix gets a trailing slash, so "docs" becomes "docs/".
                    path.append("/");
                }

                this.setPrefix(path.getText());
                this.setUsePrefix(true);
            }

            try {
                // keep listing while the service returns a continuation marker
                do {
                    this.listObjects();
                } while(this.lengthOf(this.getNextMarker()) > 0);
            } finally {
                // Resets the shared listing state even after an error, so later calls on this
                // client are unaffected.
                this.setDelimiter("");
                this.setPrefix("");
                this.setMarker("");
                this.setUsePrefix(false);
            }

        }
    }

    public void makeDirectory(String remotePath) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        this.requireRemotePath(container);
        // With an empty object path, the bucket itself is created.
        if(path.length() == 0) {
            this.createBucket();
        } else {
            // A directory is stored as an object whose name ends in "/".
            if(!path.endsWith("/")) {
                path.append("/");
            }

            this.putObject(path.getText());
        }

    }

    public void removeDirectory(String remotePath) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        this.requireRemotePath(container);
        // For a bucket, the listed objects are deleted first and then the bucket.
        if(path.length() == 0) {
            this.listObjects();
            for(int i = 0; i < this.getObjects().size(); i++) {
                this.deleteObject(this.getObjects().get(i).getName());
            }
            this.deleteBucket();
        } else {
            if(!path.endsWith("/")) {
                path.append("/");
            }

            this.deleteObject(path.getText());
        }

    }

    public void renameFile(String remotePath, String newName) {
        throw new ProtocolException(601, "RenameFile is not supported for IBMStorage.");
    }

    public void uploadFile(String remotePath, boolean overwrite) {
        ByteTextBuffer container = new ByteTextBuffer();
        ByteTextBuffer path = new ByteTextBuffer();
        PathUtil.split(remotePath, container, path, true);
        this.requireRemotePath(container);
        // The existence check runs only when overwrite is false, and error 608 is thrown for an
        // existing item.
        if(!overwrite && this.existsItem(path.getText())) {
            throw new ProtocolException(608, "Item with the same name already exists.");
        } else {
            this.putObject(path.getText());
        }
    }

    public void copyFile(String sourcePath, String targetPath) {
        ByteTextBuffer sourceContainer = new ByteTextBuffer();
        ByteTextBuffer sourceName = new ByteTextBuffer();
        ByteTextBuffer targetContainer = new ByteTextBuffer();
        ByteTextBuffer targetName = new ByteTextBuffer();
        PathUtil.split(sourcePath, sourceContainer, sourceName, true);
        PathUtil.split(targetPath, targetContainer, targetName, true);

        // The target is checked first and the source last. The current bucket is therefore the
        // source container, while the target container is passed explicitly.
        this.requireRemotePath(targetContainer);
        this.requireRemotePath(sourceContainer);

        this.copyObject(sourceName.getText(), targetContainer.getText(), targetName.getText());

    }
}
