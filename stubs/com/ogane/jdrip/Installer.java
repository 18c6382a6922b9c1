/*
 * Stand-in for the installer class that install starts in a child JVM with -i. The real one is
 * another program that can't be had here; this one prints each file on its class path (the
 * archives install extracted for it) with its size in bytes, and exits 0.
 */
package com.ogane.jdrip;

import java.io.File;
import java.util.StringTokenizer;

public class Installer	{
	public static void main(String[] args)	{
		StringTokenizer	tokenizer = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (tokenizer.hasMoreTokens())	{
			File	file = new File(tokenizer.nextToken());
			if (file.isFile())
				System.out.println(file.getName()+" "+file.length()+" bytes");
		}
		System.exit(0);
	}
}
