/*
 * Host stand-in, not app code: Robolectric runs libcore's native rename(2) as a no-op, so
 * Os.rename (PointStore's commit of recordings and photos) left files where they were. This
 * shadow of libcore.io.Linux does the rename on the host's file system. robolectric.properties
 * registers it.
 */
package com.torritra.stub;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class HostFiles extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    }
  }
}
