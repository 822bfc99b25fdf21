/*
 * Subclass of FileProvider that adds nothing; it behaves exactly as FileProvider.
 */
package com.wellavia.wnl.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
