/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.siemens.mp.io.file;

public class FileSystemRegistry {}
