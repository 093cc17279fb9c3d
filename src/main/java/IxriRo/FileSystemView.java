/*
 * Maps slash-separated paths onto resource ids of the remote service behind BoxConnection and runs
 * file operations by id. paths and names are parallel lists that cache id i for path i, seeded
 * with "/" mapped to "d:0". On a cache miss, resolve resolves the parent recursively and pages
 * through its listing, caching each child it sees until the path matches. Every public operation
 * resolves first, acts only when an id came back, and then adds or evicts cache entries so the
 * cache follows the change.
 */
package IxriRo;

class FileSystemView extends BoxConnection {
	
	private StringList names = new StringList();
	private StringList paths = new StringList();
	
	public boolean readOnly = false;

	public FileSystemView(Object token, Object returnUrl) {
		super(token, returnUrl);
	}
	
	/**
	 * Index i of paths and names must stay paired, so both lists change together everywhere.
	 */
	private void resetState() {
		paths.clear();
		names.clear();

		paths.addString("/");
		names.addString("d:0");
	}

	private void addEntry(String path, String name) {
		// A path already cached keeps its first id, and later ids for it are ignored.
		if(paths.indexOf(path) < 0){
			paths.addString(path);
			names.addString(name);
		}
	}

	private void evictPaths(String path, boolean recursive) {
		// Removes every path whose text starts with path, for example "/a/x" for "/a". The i--
		// revisits the slot that the next item slid into.
		if(recursive){
			ByteTextBuffer p = new ByteTextBuffer();

			for(int i = 0 ; i < paths.size() ; i++){
				p.setString(paths.getItem(i));

				if(p.startsWith(path)){
					paths.removeItem(i);
					names.removeItem(i);
					
					i--;
				}
			}
		}
		else {
			int index = paths.indexOf(path);

			if (index > -1) {
				paths.removeItem(index);
				names.removeItem(index);
			}
		}
	}

	private void findCachedId(String path, ByteTextBuffer resourceId) {
		// An empty path means the root. On a miss resourceId is left as it was, so callers pass an
		// empty buffer.
		if(length(path) == 0){
			path = "/";
		}
		
		int index = 	paths.indexOf(path);

		if(index > -1){
			resourceId.setString(names.getItem(index));
		}
	}

	private void resolve(String resourcePath, ByteTextBuffer resourceId, boolean existOnly) {
		// existOnly forces a fresh cache, and an empty cache is reseeded with the root.
		if(existOnly || paths.size() == 0){
			resetState();
		}

		findCachedId(resourcePath, resourceId);

		if(resourceId.length() == 0){
			ByteTextBuffer parentPath = new ByteTextBuffer();
			ByteTextBuffer name = new ByteTextBuffer();
			ByteTextBuffer path = new ByteTextBuffer();

			PathUtil.splitPath(resourcePath, parentPath, name, false);

			// Recursion ends at a cached ancestor, at worst the root. If the parent yields no id,
			// this path gets none and nothing is thrown.
			resolve(parentPath.getString(), resourceId, false);

			if (resourceId.length() > 0) {
				boolean found = false;

				// walk the parent's listing page by page, caching each child's id
				do {
					listResources(resourceId.getString());

					for (int i = 0; i < getResources().size(); i++) {
						ResourceItem item = (ResourceItem)getResources().get(i);

						path.setString(parentPath.getString());
						path.appendChar('/');
						path.append(item.getName());

						addEntry(path.getString(), item.getId());

						if (path.sameAs(resourcePath)) {
							resourceId.setString(item.getId());

							found = true;

							break;
						}
					}
					
				} while (length(getItemMarker()) > 0 && !found);

				// Every page has been read without a match, so the id is cleared and status 604 is
				// thrown.
				if(!found){
					resourceId.clear();

					ByteTextBuffer bb = new ByteTextBuffer();
					bb.setString("File not found: ");
					bb.append(resourcePath);
					throw new ProtocolException(604, bb.getString());
				}
			}
		}
	}

	public void deleteFile(String resourcePath) {
		ByteTextBuffer resourceId = new ByteTextBuffer();
		
		resolve(resourcePath, resourceId, false);

		if(resourceId.length() > 0){
			deleteResource(resourceId.getString());

			evictPaths(resourcePath, false);
		}
	}

	public void downloadFile(String name) {
		ByteTextBuffer resourcePath = new ByteTextBuffer();

		resolve(name, resourcePath, false);

		if(resourcePath.length() > 0){
			downloadResource(resourcePath.getString());
		}
	}

	public boolean pathExists(String path){
		ByteTextBuffer resourceId = new ByteTextBuffer();
			
		try{
			resolve(path, resourceId, false);
		}
		catch(ProtocolException t){
			// a 404 or 200 status only means the path is absent
			if (length(getLastStatus()) == 0|| (compare(trim(getLastStatus()), "404") != 0) && (compare(trim(getLastStatus()), "200") != 0)) {
				throw t;
			}
		}
		
		// A swallowed 404 or 200 leaves resourceId cleared, which gives false.
		return resourceId.length() > 0;
	}

	public void listDirectory(String name){
		ByteTextBuffer resourceId = new ByteTextBuffer();

		try{
			// readOnly is true only while resolve runs, and finally resets it even when resolve
			// throws.
			readOnly = true;
			
			resolve(name, resourceId, false);
		}
		finally{
			readOnly = false;
		}
		
		if(resourceId.length() > 0){
			do{
				listResources(resourceId.getString());
			} while (length(getItemMarker()) > 0);
		}
	}

	public void makeDirectory(String parentPath, String folderName) {
		ByteTextBuffer resourceId = new ByteTextBuffer();

		resolve(parentPath, resourceId, false);
		
		if(resourceId.length() > 0){
			ResourceItem item = new ResourceItem();
			ByteTextBuffer toPath = new ByteTextBuffer();

			// The value createFolder returns is fetched as an id, which fills item with the
			// folder's name and id.
			fetchResource(createFolder(folderName, resourceId.getString()), item);

			toPath.setString(parentPath);
			toPath.appendChar('/');
			toPath.append(item.getName());

			// The new entry is cached under parentPath plus the new item's name.
			addEntry(toPath.getString(), item.getId());
		}
	}

	public void deleteFolder(String resourcePath) {
		ByteTextBuffer resourceId = new ByteTextBuffer();
		
		resolve(resourcePath, resourceId, false);

		if(resourceId.length() > 0){
			deleteResource(resourceId.getString());

			// Recursive eviction also drops the cached entries below the folder.
			evictPaths(resourcePath, true);
		}
	}

	public void renameFile(String srcPath, String newName) {
		ByteTextBuffer resourceId = new ByteTextBuffer();
		resolve(srcPath, resourceId, false);

		if(resourceId.length() > 0){
			ResourceItem item = new ResourceItem();
			ByteTextBuffer parentPath = new ByteTextBuffer();
			ByteTextBuffer name = new ByteTextBuffer();

			fetchResource(resourceId.getString(), item);

			// The renamed item is the only entry of getResources() when updateResource runs.
			// Afterwards the old path is evicted and the new name is cached under the same parent.
			item.setName(newName);

			getResources().clear();
			getResources().add(item);

			updateResource(item.getId());

			evictPaths(srcPath, false);

			PathUtil.splitPath(srcPath, parentPath, name, false);

			parentPath.appendChar('/');
			parentPath.append(item.getName());

			addEntry(parentPath.getString(), item.getId());
		}
	}

	public void writeFile(String path, String name) {
		ByteTextBuffer resourceId = new ByteTextBuffer();

		resolve(path, resourceId, false);

		if(resourceId.length() > 0){
			ByteTextBuffer filePath = new ByteTextBuffer();
			String fileId = createFile(name, resourceId.getString());

			// path is the folder, and the new file is cached as path + "/" + name.
			filePath.setString(path);
			filePath.append("/");
			filePath.append(name);

			addEntry(filePath.getString(), fileId);
		}
	}

	public void updateFile(String resourcePath) {
		ByteTextBuffer resourceId = new ByteTextBuffer();

		resolve(resourcePath, resourceId, false);

		if(resourceId.length() > 0){
			ResourceItem item = new ResourceItem();

			fetchResource(resourceId.getString(), item);

			// The fetched item is sent back unchanged as the only entry of getResources().
			getResources().clear();

			getResources().add(item);

			updateResource(resourceId.getString());
		}
	}

	public void copyFile(String sourcePath, String targetPath) {
		ByteTextBuffer srcId = new ByteTextBuffer();
		ByteTextBuffer dstId = new ByteTextBuffer();

		resolve(sourcePath, srcId, false);

		if(srcId.length() > 0){
			ByteTextBuffer parentPath = new ByteTextBuffer();
			ByteTextBuffer name = new ByteTextBuffer();

			PathUtil.splitPath(targetPath, parentPath, name, false);

			// Prefixes a slash, so "docs" becomes "/docs".
			parentPath.format("/%s", new Object[] {parentPath.getString()});

			// The id resolved from sourcePath is copied into targetPath's parent folder, under
			// targetPath's last segment.
			resolve(parentPath.getString(), dstId, false);

			copyResource(srcId.getString(), dstId.getString(), name.getString());
		}
	}
}
