package com.sytanor.zeroyeareducation;

import androidx.core.content.FileProvider;

/**
 * Bugly SDK FileProvider
*/
public class BuglyFileProvider extends FileProvider{
    
}
