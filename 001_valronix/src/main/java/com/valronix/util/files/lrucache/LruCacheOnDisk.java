package com.valronix.util.files.lrucache;

import com.valronix.util.data.cache.ICache;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.Exceptions;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.files.AtomicFileOutputStream;
import com.valronix.util.files.FileUtil;
import com.valronix.util.io.WholeIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link ICache} implementation that stores values on disk in a directory.
 * 
 * This cache tries to keep the disk usage below a certain threshold (256 MB by default) by applying an
 * LRU (least-recently used) eject policy with last-used-time stored as the mtime of the files.
 * 
 * The current size of the cache is stored in the file "size".
 */
public class LruCacheOnDisk implements ICache<String, byte[]> {
	
	private static final Logger logger = LoggerFactory.getLogger(LruCacheOnDisk.class);
	private static final long DEFAULT_SIZE = 256*1024*1024;
	/**
	 * This is charged against the budget for every entry on top of its byte length.
	 */
	private static final int FILE_OVERHEAD = 2*1024;
	private static final String FROZEN_FILE = "frozen";
	private static final Object GLOBAL_MUTEX = new Object();
	
    /**
     * Recursively delete all empty directories within a given base directory.
     * 
     * @param dir a directory. If not a directory, the method does nothing
     */
    private static void deleteEmptyDirectories(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    try (DirectoryStream<Path> contents = Files.newDirectoryStream(dir)) {
                        // Post-visit runs after the children, so chains of nested empty
                        // directories collapse, including the root itself. allDataFilesInCache and
                        // store both handle a missing data root.
                        if (!contents.iterator().hasNext()) {
                            Files.delete(dir);
                        }
                    }
                    return super.postVisitDirectory(dir, exc);
                }
            });
        } catch (IOException e) {
            // Not a big deal.
            logger.debug("Failed to delete empty directories", e);
        }
    }

	private MillisecondClock clock = new StandardMillisecondClock();
	private final boolean frozen;
	private FileLock lock;
	private FileChannel lockChannel;
	private final Path cacheDir;
	private final long maxBytes;

	/**
	 * Creates a new instance of {@link LruCacheOnDisk} with a max size of 256 MB.
	 * 
	 * @param cacheDir
	 */
	public LruCacheOnDisk(Path cacheDir) {
		this(cacheDir, DEFAULT_SIZE);
	}
	
	/**
     * Creates a new instance of {@link LruCacheOnDisk}.
	 */
	public LruCacheOnDisk(Path cacheDir, long maxBytes) {
	    Path realCacheDir;
	    try {
	        // toRealPath fails when the directory does not exist yet; the given path is then used
	        // and created below.
	        realCacheDir = cacheDir.toRealPath();
	    } catch (IOException e) {
	        Exceptions.ignore(e, "Try to create the file later");
	        realCacheDir = cacheDir;
	    }
	    this.cacheDir = realCacheDir;
		this.maxBytes = maxBytes;
		// This is evaluated once. Creating or removing the frozen file later is not seen by this
		// instance.
		this.frozen = checkFrozen();
		
		if (!isFrozen()) {
	        try {
	            Files.createDirectories(realCacheDir);
	        } catch (IOException e) {
	            throw new ResourceError("Could not create cache dir " + realCacheDir, e);
	        }
		}
	}
    public boolean isFrozen() {
        return frozen;
    }
	
	/** Retrieve value from cache, given the key. */
	@Override
	public byte[] retrieve(String key) {
		logger.trace("Retrieving value with key {}", key);
		byte[] result;
		// The static mutex serialises every instance in this JVM. FileLock only guards against
		// other processes, and a second lock attempt from the same JVM throws
		// OverlappingFileLockException.
		synchronized(GLOBAL_MUTEX) {
			if (!obtainLock()) {
				logger.trace("Could not retrieve value with key {}: could not obtain lock", key);
				return null;
			}
			try {
				Path dataFile = dataFileFor(key);
				if (!Files.exists(dataFile)) {
					logger.trace("Could not retrieve value with key {}: not present", key);
					return null;
				}
				if (!isFrozen()) {
					// Touching on read sets the mtime that the LRU order is based on.
					touch(dataFile);
				}
				try {
					result = new WholeIO().readBinary(dataFile);
				} catch (IOException e) {
					logger.debug("Could not read data file {} for key {}", dataFile, key, e);
					return null;
				}
			} finally {
				releaseLock();
			}
			
		}
		return result;
	}
	
	@Override
	public boolean store(String keyHash, byte[] serialized) {
		if(isFrozen()) {
            logger.trace("Not storing value with key {}: cache is frozen", keyHash);
            return false;
		}

		// Values above a quarter of maxBytes, counting the per-file overhead, are refused.
		// Ejection shrinks the cache to at most half, so one new entry still leaves it under
		// maxBytes. With the 256 MB default the limit is 64 MB, that is 67,108,864 bytes,
		// including the 2,048 overhead bytes.
		if (serialized.length+FILE_OVERHEAD > maxBytes/4) {
			logger.trace("Not storing value with key {}: its size is {}, and we won't take anything bigger than {}", keyHash, serialized.length, maxBytes/4);
			return false;
		}
		Path dataFile = dataFileFor(keyHash);
		logger.trace("Storing value with key {}", keyHash);
		synchronized(GLOBAL_MUTEX) {
			if (!obtainLock()) {
				logger.trace("Not storing value with key {}: could not obtain lock", keyHash);
				return false;
			}
			
			try {
				try {
					// The old entry for this key is removed first, so its bytes are subtracted
					// from the size and not counted twice.
					deleteKey(keyHash);
				} catch(IOException e) {
					logger.debug("Not storing value with key {}: could not delete old value", keyHash, e);
					return false;
				}
				
				// Ensure the cache isn't too big
				long newSize;
				try {
					long oldSize = readSize();
					// We aren't sure what this value currently is...
					if(oldSize < 0L)
						oldSize = scanSize();

					// Now, we definitely do have an oldSize value:
					newSize = oldSize + serialized.length + FILE_OVERHEAD;
					if (newSize > maxBytes) {
						logger.debug("Ejecting entries: size after insertion ({}) would be above max size ({})",newSize,maxBytes);
						oldSize = ejectSomeEntries();
						// This recomputes the size from the post-ejection size, which already
						// excludes the entry deleted above.
						newSize = oldSize + serialized.length + FILE_OVERHEAD;
					}
				} catch (IOException e) {
					logger.debug("Not storing value with key {}: could not clear up cache", keyHash, e);
					return false;
				}
				
				// Attempt to create the parent directories, if necessary
				try {
					Files.createDirectories(dataFile.getParent());
				} catch (IOException e) {
					logger.debug("Not storing value with key {}: could not create parent dir {}", keyHash, dataFile.getParent(), e);
					return false;
				}
				
				// Store the value on disk
				try(OutputStream dataOut = new AtomicFileOutputStream(dataFile)) {
					dataOut.write(serialized);
				} catch (IOException e) {
					logger.debug("Not storing value with key {}: could not write data file {}", keyHash, dataFile, e);
					return false;
				}
				// Update entry and size file
				touch(dataFile);
				// The size is only saved once the data file has been written; every earlier
				// failure returns before this.
				saveSize(newSize);
				return true;
			} finally {
				releaseLock();
			}
		}
	}
	
	/** Find all files in the cache directory that are regular files. */
	private Set<Path> allDataFilesInCache() throws IOException {
		final Set<Path> files = new LinkedHashSet<Path>();
		if (!Files.exists(dataRoot())) {
			return files;
		}

		Files.walkFileTree(dataRoot(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
					throws IOException {
				if (Files.isRegularFile(file)) {
					files.add(file);
				}
				return super.visitFile(file, attrs);
			}
		});
		return files;
	}
	
	private void assertLockHeld() {
	    if (isFrozen()) return;
	    CatastrophicError.throwIfNull(lock,"Cache's lock should be held but is not!");
	}
	
	private boolean checkFrozen() {
	    // A frozen cache is never written to: it takes no lock, does not touch files and creates
	    // no directories. A read-only filesystem alone does not make it frozen.
	    return Files.isRegularFile(cacheDir.resolve(FROZEN_FILE));
	}

	/** find the data file for a given key. */
	private Path dataFileFor(String key) {
		// Keys of four or more characters fan out into two directory levels. For example, "abcdef"
		// maps to data/ab/cd/abcdef, and "abc" maps to data/abc.
		if (key.length() < 4) {
			return dataRoot().resolve(key);
		}
		String first = key.substring(0, 2);
		String second = key.substring(2, 4);
		return dataRoot().resolve(first).resolve(second).resolve(key);
	}

	/** Where the data part of the cache is stored in the cache directory. */
	private Path dataRoot() {
		return cacheDir.resolve("data");
	}
	
	/**
	 * If this key is in the cache: delete it now.
	 * @throws IOException if anything went wrong when deleting the file
	 * 						this might leave the cache in an inconsistent state (although subsequent writes will correct the problem)
	 */
	private void deleteKey(String keyHash) throws IOException {
		assertLockHeld();
		Path dataFile = dataFileFor(keyHash);
		if (Files.exists(dataFile)) {
			long fileSize = Files.size(dataFile);
			Files.delete(dataFile);
			long oldSize = readSize();
			if(oldSize >= 0)
			{
				// Each entry is counted as its length plus FILE_OVERHEAD, so both are subtracted.
				long newSize = oldSize - fileSize - FILE_OVERHEAD;
				saveSize(newSize);
			}
		}
	}
	
	/**
	 * Reduce the cache size to half of maxBytes.
	 * 
	 * @return the new cache size
	 */
	private long ejectSomeEntries() {
		assertLockHeld();
		long cacheSize = readSize();
		try {
			final List<Path> files = new ArrayList<Path>();
			final Map<Path, Long> fileModTime = new LinkedHashMap<Path, Long>();
			final Map<Path, Long> fileSizes = new LinkedHashMap<Path, Long>();
			for (Path file : allDataFilesInCache()) {
				files.add(file);
				fileSizes.put(file, Files.size(file));
				fileModTime.put(file, Files.getLastModifiedTime(file).toMillis());
			}
			// Sort files by most recently modified first
			Collections.sort(files, new Comparator<Path>() {
				@Override
				public int compare(Path file1, Path file2) {
					// The arguments are reversed so the sort is by descending mtime, newest first.
					return fileModTime.get(file2).compareTo(fileModTime.get(file1));
				}
			});
			Set<Path> toKeep = new LinkedHashSet<Path>();
			long keptSize = 0;
			for (Path file : files) {
				long size = fileSizes.get(file);
				long sizeIfKept = keptSize + size + FILE_OVERHEAD;
				
				// Stop adding entries once we are above half the maximum allowed size
				if (sizeIfKept  > maxBytes/2) {
					break;
				}
				toKeep.add(file);
				keptSize = sizeIfKept;
			}
			for (Path file : fileModTime.keySet()) {
				if (!toKeep.contains(file)) {
					Files.delete(file);
				}
			}
			// The size is only replaced on success. After an IOException the value read at the
			// start is saved back, and it may be -1, meaning unknown.
			cacheSize = keptSize;
		} catch (IOException e) {
			logger.debug("Could not eject entries", e);
			/* In case of an error (or any exception), we want to continue
			 *    with the recursive deletion of empty directories and 
			 *    updating the cache size (to account for any deletions
			 *    that succeeded until the error occurred, and will 
			 *    prevent too frequent execution if some files could 
			 *    not be deleted).
			 */
		}
		saveSize(cacheSize);
		logger.debug("New size: {}",cacheSize);
        // As data files may have been deleted, remove any empty directories now.
        deleteEmptyDirectories(dataRoot());
		return cacheSize;
	}
	
	private Path lockFile() {
		return cacheDir.resolve("lock");
	}
	private boolean obtainLock() {
	    if (isFrozen()) return true;
		try  {
			lockChannel = FileChannel.open(lockFile(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
			lock = lockChannel.lock();
			return true;
		} catch(UnsupportedOperationException e) {
		    Exceptions.ignore(e,"Filesystem does not support file channels, no locking");
		    return true;
		} catch (IOException e) {
			logger.debug("Could not obtain lock {}", lockFile(), e);
			FileUtil.close(lockChannel);
			return false;
		} catch (OverlappingFileLockException e) {
			logger.debug("Could not obtain lock {}", lockFile(), e);
			FileUtil.close(lockChannel);
			return false;
		}
	}
	
	private long readSize() {
		assertLockHeld();
		// -1 means the size is unknown. store then rescans the directory, and deleteKey leaves it
		// unknown.
		if(!Files.exists(sizeFile()))
			return -1;

		try(DataInputStream in = new DataInputStream(Files.newInputStream(sizeFile()))) {
			return in.readLong();
		} catch(EOFException ex) {
			// empty size file
			Exceptions.ignore(ex, "Empty size file");
			return -1;
		} catch(IOException ex) {
			// cache size is stored in a file, but it's gone? weird. let's just rescan
			Exceptions.ignore(ex, "Treat as unknown");
			return -1;
		}
	}

	private void releaseLock() {
	    if (isFrozen()) return;
		try {
			lock.release();
			lockChannel.close();
		} catch(IOException e) {
			// No, we really can't continue. If we aren't able to release the lock
			// other operations on the shared cache will fail, and it's best not to continue...
			throw new ResourceError("Error releasing lock",e);
		} finally {
			// These are cleared even if release fails, so assertLockHeld reports a missing lock
			// afterwards.
			lock = null;
			lockChannel = null;
		}
	}

	private void saveSize(long size) {
		assertLockHeld();
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new AtomicFileOutputStream(sizeFile()));
			out.writeLong(size);
			// The stream is closed inside the try so a failed atomic commit is logged. The finally
			// only covers streams left open by an exception.
			out.close();
		} catch (IOException e) {
			// worse comes to worse, we have to rescan the cache to get the size again
			logger.debug("Couldn't write size {} to size file {}", size, sizeFile(), e);
			return;
		} finally { FileUtil.close(out); }
	}
	
	/** Scan all files in the cache to determine the cache size. */
	private long scanSize() throws IOException
	{
		long size = 0;
		for(Path file : allDataFilesInCache())
			size += Files.size(file) + FILE_OVERHEAD;
		// The rescanned total is persisted so later stores need not rescan.
		saveSize(size);
		return size;
	}

	private Path sizeFile() {
		return cacheDir.resolve("size");
	}
	
	private void touch(Path dataFile) {
		try {
			Files.setLastModifiedTime(dataFile, FileTime.fromMillis(clock.getMilliseconds()));
		} catch(IOException e) {
			logger.debug("Could not touch file {}", dataFile, e);
		}
	}
	
	void setClock(MillisecondClock millisecondClock) {
		this.clock = millisecondClock;
	}
	
	@Override
	public String toString() {
		return "LruCacheOnDisk("+cacheDir+")";
	}
	private URI toURI() {
	    try {
	        URI cacheUri = cacheDir.toUri();
            // The query records the limit in whole kilobytes, truncated. For example, the default
            // gives "size=262144kb".
            return new URI(cacheUri.getScheme(), null, cacheUri.getPath(), "size="+(maxBytes/1024)+"kb", null);
        } catch (URISyntaxException e) {
            throw new CatastrophicError(e); // shouldn't happen
        }
	}
	@Override public String toSpecifier() {
	    return toURI().toString();
	}
}
