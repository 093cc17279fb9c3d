/*
 * Maps slash-separated paths to file ids on a drive service reached through DriveClient. The
 * mapping is cached in two parallel string lists in which a path and its id share an index.
 * rebuildIndex seeds the cache with the root entries. resolvePathInternal resolves a missing path
 * by first resolving its parent recursively and then listing the parent's children page by page,
 * caching every child it sees. Each public operation resolves its path first, calls the matching
 * client method and then updates the cache; client events are forwarded to the listener.
 */
package IxriRo;

import java.util.Vector;

class DriveFileResolver extends DriveClient {
   private DriveListener listener;
   /**
    * Parallel to paths: the id at index i belongs to the path at index i, and every add and remove
    * changes both lists together.
    */
   private StringList ids;
   private StringList paths;
   /**
    * True only while listFolder resolves its path; the finally block there resets it even when
    * resolution throws.
    */
   public boolean suppressSync = false;

   public DriveFileResolver(Object requestor, Object queue, DriveListener listener) {
      super(requestor, queue);
      this.ids = new StringList();
      this.paths = new StringList();
      this.listener = listener;
      this.suppressSync = false;
   }

   @Override
   protected void fireEvent(Event event) {
      if(this.listener != null) {
         this.listener.onEvent(event);
      }

   }

   /**
    * Clears the cache and seeds it according to the drive mode. In modes 2 and 3, a configured
    * root folder is loaded and stored under '/' plus its name. Mode 2 also maps '/' to that root
    * folder id, while every other mode maps '/' to the id fetched for "root".
    */
   private void rebuildIndex() {
      this.ids.clear();
      this.paths.clear();
      int mode = this.getDriveMode();
      DriveFile root = new DriveFile();
      if(mode == 2 || mode == 3) {
         String rootFolderId = this.getRootFolderId();
         if(length(rootFolderId) > 0) {
            this.loadFile(rootFolderId);
            Vector entries = this.getLoadedEntries();
            if(entries.size() > 0) {
               String name = ((DriveEntry)entries.get(0)).getName();
               ByteTextBuffer path = new ByteTextBuffer();
               this.ids.addString(rootFolderId);
               path.append('/');
               path.append(name);
               this.paths.addString(path.getValue());
            }
         }

         if(mode == 2) {
            this.ids.addString(rootFolderId);
            this.paths.addString("/");
         }
      }

      if(mode != 2) {
         this.getFile("root", "id", root);
         this.ids.addString(root.getId());
         this.paths.addString("/");
      }

   }

   /**
    * Adds a mapping only when the path is not cached yet, so an existing id for that path is kept
    * even if id differs.
    */
   private void cacheId(String path, String id) {
      if(this.paths.indexOf(path) < 0) {
         this.paths.addString(path);
         this.ids.addString(id);
      }

   }

   /**
    * With children, every cached path that starts with path is dropped; for example, removing /a
    * drops both /a and /a/x. index is stepped back after each removal so the entry that shifts
    * into its place is not skipped.
    */
   private void removeFromCache(String path, boolean withChildren) {
      int index;
      if(withChildren) {
         ByteTextBuffer cachedPath = new ByteTextBuffer();

         for(index = 0; index < this.paths.size(); ++index) {
            cachedPath.setValue(this.paths.getItem(index));
            if(cachedPath.startsWith(path)) {
               this.paths.removeItem(index);
               this.ids.removeItem(index);
               --index;
            }
         }

      } else {
         index = this.paths.indexOf(path);
         if(index > -1) {
            this.paths.removeItem(index);
            this.ids.removeItem(index);
         }
      }
   }

   /**
    * An empty path means "/". On a miss, result is left unchanged, so callers pass an empty buffer
    * and test its length.
    */
   private void lookupId(String path, ByteTextBuffer result) {
      if(length(path) == 0) {
         path = "/";
      }

      int index = this.paths.indexOf(path);
      if(index > -1) {
         result.setValue(this.ids.getItem(index));
      }

   }

   private void resolvePath(String path, ByteTextBuffer result, boolean refresh) {
      this.resolvePathInternal(path, result, refresh, false);
   }

   private void resolvePathInternal(String path, ByteTextBuffer result, boolean refresh, boolean skipSearch) {
      // The index is rebuilt on request or when the cache is empty, which covers first use.
      if(refresh || this.paths.size() == 0) {
         try {
            this.rebuildIndex();
         } catch (Throwable ex) {
            throw ex;
         }
      }

      this.lookupId(path, result);
      // On a cache miss, the child path is built from the split parent, a '/' and each listed
      // file's name, and it must equal path exactly to count as found.
      if(result.length() == 0) {
         ByteTextBuffer parent = new ByteTextBuffer();
         ByteTextBuffer name = new ByteTextBuffer();
         ByteTextBuffer childPath = new ByteTextBuffer();
         boolean found = false;
         PathUtil.split(path, parent, name, false);
         // Resolve the parent folder first, then search its children page by page.
         this.resolvePath(parent.getValue(), result, false);
         // If the parent resolved to nothing, result stays empty and the method returns without
         // throwing.
         if(result.length() > 0) {
            // With skipSearch, the caller receives the parent's id instead of the path's.
            if(skipSearch) {
               return;
            }

            ByteTextBuffer query = new ByteTextBuffer();
            this.getQueryParams().clear();
            query.append('\'');
            query.append(result.getValue());
            query.append("\' in parents and trashed=false");
            this.setQueryParam("q", query.getValue());

            // The loop repeats listFiles while a next page token remains and stops at the first
            // match. Every child seen is cached along the way, so later lookups of its siblings
            // hit the cache.
            do {
               try {
                  this.listFiles();
               } catch (Throwable ex) {
                  throw ex;
               }

               for(int i = 0; i < this.getFiles().size(); ++i) {
                  DriveFile file = this.getFiles().get(i);
                  childPath.setValue(parent.getValue());
                  childPath.append('/');
                  childPath.append(file.getName());
                  this.cacheId(childPath.getValue(), file.getId());
                  if(childPath.valueEquals(path)) {
                     result.setValue(file.getId());
                     found = true;
                     break;
                  }
               }

               if(length(this.getNextPageToken()) <= 0) {
                  break;
               }
            } while(!found);

            // result is cleared before throwing, so a caller that catches the exception, as exists
            // does, sees an empty id.
            if(!found) {
               result.clear();
               ByteTextBuffer message = new ByteTextBuffer();
               message.setValue("File not found: ");
               message.append(path);
               throw new ProtocolException(604, message.getValue());
            }
         }
      }

   }

   /**
    * Mode 2 treats every path as a folder. Mode 3 does so only when the path's parent, prefixed
    * with '/', is cached under the root folder id. Any other mode returns false.
    */
   private boolean isFolder(String path) {
      boolean result = false;
      int mode = this.getDriveMode();
      if(mode == 2) {
         result = true;
      } else if(mode == 3) {
         String rootFolderId = this.getRootFolderId();
         if(length(rootFolderId) > 0) {
            ByteTextBuffer parent = new ByteTextBuffer();
            ByteTextBuffer buffer = new ByteTextBuffer();
            PathUtil.split(path, parent, buffer, true);
            buffer.clear();
            buffer.append('/');
            buffer.append(parent.getValue());
            parent.setValue(buffer.getValue());
            buffer.clear();
            this.lookupId(parent.getValue(), buffer);
            if(buffer.valueEquals(rootFolderId)) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Calls deleteTopLevelFile when isFolder returns true and deleteFile otherwise, then drops the
    * cache entry, together with every entry below it when withChildren is set. delete passes false
    * and remove passes true.
    */
   private void removeEntry(String path, boolean withChildren) {
      ByteTextBuffer id = new ByteTextBuffer();
      this.resolvePathInternal(path, id, false, false);
      if(id.length() > 0) {
         if(this.isFolder(path)) {
            this.deleteTopLevelFile(id.getValue());
         } else {
            this.deleteFile(id.getValue());
         }

         this.removeFromCache(path, withChildren);
      }

   }

   public void delete(String path) {
      this.removeEntry(path, false);
   }

   public void trash(String path) {
      ByteTextBuffer id = new ByteTextBuffer();
      this.resolvePath(path, id, false);
      if(id.length() > 0) {
         this.trashFile(id.getValue(), "");
      }

   }

   public boolean exists(String path) {
      ByteTextBuffer id = new ByteTextBuffer();

      // A missing path makes resolution throw ProtocolException, which is swallowed here; other
      // exceptions still propagate.
      try {
         this.resolvePath(path, id, false);
      } catch (ProtocolException ex) {
      }

      return id.length() > 0;
   }

   public void listFolder(String path) {
      ByteTextBuffer id = new ByteTextBuffer();

      try {
         this.suppressSync = true;
         this.resolvePath(path, id, false);
      } finally {
         this.suppressSync = false;
      }

      // Unlike resolvePathInternal, this listing adds none of the children to the cache.
      if(id.length() > 0) {
         ByteTextBuffer query = new ByteTextBuffer();
         this.getQueryParams().clear();
         query.append('\'');
         query.append(id.getValue());
         query.append("\' in parents and trashed=false");
         this.setQueryParam("q", query.getValue());

         do {
            this.listFiles();
         } while(length(this.getNextPageToken()) > 0);
      }

   }

   public void remove(String path) {
      this.removeEntry(path, true);
   }

   public void createEntry(String path, String name) {
      ByteTextBuffer parentId = new ByteTextBuffer();
      this.resolvePath(path, parentId, false);
      if(parentId.length() > 0) {
         DriveFile created = new DriveFile();
         ByteTextBuffer childPath = new ByteTextBuffer();
         // The created folder is read back, and the name the service returns, not the name
         // argument, goes into the cached path.
         this.getFile(this.createFolder(name, parentId.getValue()), "*", created);
         childPath.setValue(path);
         childPath.append('/');
         childPath.append(created.getName());
         this.cacheId(childPath.getValue(), created.getId());
      }

   }

   public void rename(String path, String newName) {
      ByteTextBuffer id = new ByteTextBuffer();
      this.resolvePath(path, id, false);
      if(id.length() > 0) {
         DriveFile file = new DriveFile();
         ByteTextBuffer parent = new ByteTextBuffer();
         ByteTextBuffer name = new ByteTextBuffer();
         this.getFile(id.getValue(), "*", file);
         // The full record is fetched, renamed and placed as the only entry of the file list
         // before updateFileMetadata. The old path then leaves the cache, and the parent path plus
         // the new name is cached.
         file.setName(newName);
         this.getFiles().clear();
         this.getFiles().add(file);
         this.updateFileMetadata(file.getId());
         this.removeFromCache(path, false);
         PathUtil.split(path, parent, name, false);
         parent.append('/');
         parent.append(file.getName());
         this.cacheId(parent.getValue(), file.getId());
      }

   }

   public void upload(String path, String localFile) {
      ByteTextBuffer folderId = new ByteTextBuffer();
      this.setResumableUpload(true);
      this.setChunkSize(5242880);
      this.resolvePath(path, folderId, false);
      if(folderId.length() > 0) {
         DriveFile metadata = new DriveFile();
         DriveFile uploaded = new DriveFile();
         ByteTextBuffer childPath = new ByteTextBuffer();
         // The target folder goes to uploadFile as the parent in a single metadata entry in the
         // file list; the list is cleared again afterwards.
         this.getFiles().clear();
         metadata.setParent(folderId.getValue());
         this.getFiles().add(metadata);
         String uploadedId = this.uploadFile(localFile, "");
         this.getFiles().clear();
         this.getFile(uploadedId, "*", uploaded);
         childPath.setValue(path);
         childPath.append('/');
         childPath.append(uploaded.getName());
         this.cacheId(childPath.getValue(), uploaded.getId());
      }

   }

   public void move(String source, String target) {
      ByteTextBuffer sourceId = new ByteTextBuffer();
      ByteTextBuffer targetFolderId = new ByteTextBuffer();
      this.resolvePath(source, sourceId, false);
      if(sourceId.length() > 0) {
         ByteTextBuffer folder = new ByteTextBuffer();
         ByteTextBuffer name = new ByteTextBuffer();
         PathUtil.split(target, folder, name, false);
         // The target's parent gets a leading '/' before it is resolved. On a successful move, the
         // source and every cached path below it leave the cache, and target maps to the returned
         // id.
         folder.format("/%s", new Object[]{folder.getValue()});
         this.resolvePath(folder.getValue(), targetFolderId, false);
         String movedId = this.moveFile(sourceId.getValue(), name.getValue(), targetFolderId.getValue());
         if(length(movedId) > 0) {
            this.removeFromCache(source, true);
            this.cacheId(target, movedId);
         }
      }

   }
}
