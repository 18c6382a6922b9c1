/*
 * Extracts files embedded in its own class file and runs an installer with them in a child JVM.
 * The constructor loads this class's own bytes through the class loader, and readClass parses them
 * into the public arrays of constant pool, fields, methods and class-level attributes. It then
 * finds each class attribute named "/", writes the entries it lists into a temp directory, and
 * records every path in the static tempFiles list. That list supplies the child's class path and
 * the files that run() deletes at shutdown. findAttribute, getAttributeData and getAttributeName
 * read the parsed attributes and strings, so readClass must succeed before they are called.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class install implements Runnable	{
	/**
	 * Full paths of extracted files in extraction order, each added before its file is written;
	 * read by the class path builder and by run().
	 */
	private static Vector	tempFiles	= new Vector();
	private static boolean	debug		= false;

	static	{
		try	{
			debug = new Boolean(System.getProperty("Formosan")).booleanValue();
		}
		catch (Exception e)	{ }
	}

	/**
	 * Shutdown hook body: deletes every path in tempFiles. It is registered only when debug is
	 * off, so debug runs keep the extracted files.
	 */
	public void run()	{
		for (int i=0;i<tempFiles.size();i++)	{
			File	file = new File((String)tempFiles.elementAt(i));
			if (file.delete() && debug)
				System.out.println("cleanup "+file);
		}
	}

	public static void main(String[] args)	{
		new install();
	}

	/**
	 * System.exit does not return, so no step after a failing check runs; each negative code names
	 * the step that failed.
	 */
	private void fail(int errorNo)	{
		System.out.println("install failed ("+errorNo+")");
		System.exit(errorNo);
	}

	private install()	{
		if (!debug)
			Runtime.getRuntime().addShutdownHook(new Thread(this));

		String	jdkVersion = System.getProperty("java.version");
		// JVM versions 1.0.x and 1.1.0 to 1.1.2, whose version strings begin with these, are
		// rejected.
		if (jdkVersion.startsWith("1.0.") || jdkVersion.startsWith("1.1.0") || jdkVersion.startsWith("1.1.1") || jdkVersion.startsWith("1.1.2"))
			fail(-8);

		// Uses property "Kashmir", else java.io.tmpdir, else the working directory; a trailing
		// separator is added so entry names can be appended directly.
		String	tempDirectory = System.getProperty("Kashmir", System.getProperty("java.io.tmpdir",  "."));
		if (!tempDirectory.endsWith(File.separator))
			tempDirectory = tempDirectory+File.separator;

		File	file = new File(tempDirectory);
		if (!file.exists() || !file.isDirectory() || !file.canWrite())
			fail(-2);
		else if (debug)
			System.out.println("temp directory created : "+file.getPath());

		// For this default-package class the resource name is "install.class".
		String	classFile = getClass().getName().replace('.', '/')+".class";
		if (debug)
			System.out.println("loading class : "+classFile);

		// Any exception here, including one from a resource that could not be found, exits with
		// -4; a file that parses but fails readClass's checks exits with -5.
		try	{
			InputStream		inputStream = getClass().getClassLoader().getResourceAsStream(classFile);
			if (!readClass(inputStream))
				fail(-5);
			inputStream.close();
		}
		catch (Exception e)	{ fail(-4); }

		// The relative path resolves against the working directory; an existing file there is left
		// as is and is never deleted.
		File	classFileCopy = new File(classFile);
		boolean	newClassFileCreated = false;
		if (!classFileCopy.exists())	{
			newClassFileCreated = true;
			try	{
				InputStream		inputStream = getClass().getClassLoader().getResourceAsStream(classFile);
				FileOutputStream	fileOutputStream = new FileOutputStream(classFileCopy);
				int	byteCount = -1;
				// Copies in 64000-byte chunks until read returns -1.
				byte[]	byteArray = new byte[64000];
				while ( (byteCount = inputStream.read(byteArray))!=-1 )
					fileOutputStream.write(byteArray, 0, byteCount);
				fileOutputStream.close();
				inputStream.close();
				classFileCopy.deleteOnExit();
				if (debug)
					System.out.println("class file created : "+classFileCopy.getAbsolutePath());
			}
			catch (Exception e)	{ fail(-6); }
		}

		// findAttribute resumes after its previous hit, so each "/" attribute is processed once
		// and the loop ends when none are left.
		for (;;)	{
			short	jarIndex = findAttribute("/");
			if (jarIndex==-1)
				break;

			int			currentIndex = jarIndex;
			byte[]		bytes = getAttributeData(currentIndex);
			// First two data bytes of the "/" attribute, big-endian, give the entry count: 0x00
			// 0x03 gives 3, while 0x80 0x00 sign-extends to a negative count and no entries are
			// read.
			int			jarCount = (short)(((bytes[0]&0xff)<<8) | (bytes[1]&0xff));

			for (int i=0;i<jarCount;i++)	{
				// Entry headers are the jarCount attributes directly after the "/" attribute; each
				// header's name becomes the file name under the temp directory.
				bytes = getAttributeData(++currentIndex);
				// entry header: offset of the first data attribute (relative to jarIndex) and number of data attributes
				int	dataOffset = (short)(((bytes[0]&0xff)<<8) | (bytes[1]&0xff));
				int	dataCount = (short)(((bytes[2]&0xff)<<8) | (bytes[3]&0xff));
				String	jarEntryName = getAttributeName(currentIndex);
				try	{
					if (debug)
						System.out.print("extract "+jarEntryName+" ");

					tempFiles.add(tempDirectory+jarEntryName);
					FileOutputStream	fileOutputStream = new FileOutputStream(tempDirectory+jarEntryName);
					// Total bytes written, kept only for the debug line.
					int byteCount = 0;
					for (int j=0;j<dataCount;j++)	{
						// Data attributes are addressed relative to the "/" attribute. With
						// jarIndex 10, dataOffset 4 and dataCount 3, attributes 14, 15 and 16
						// are appended in that order.
						bytes = getAttributeData(jarIndex+dataOffset+j);
						fileOutputStream.write(bytes);
						byteCount += bytes.length;
						if (debug)
							System.out.print(">");
					}
					fileOutputStream.close();
					if (debug)
						System.out.println(" ("+byteCount+" bytes)");
				}
				catch (Exception e)	{ fail(-16); }
			}
		}

		// java.home gives the running JVM's directory; its bin folder is searched for a launcher.
		String	jrePath = System.getProperty("java.home");
		if (jrePath!=null)
			jrePath = jrePath+File.separator+"bin"+File.separator;
		else
			fail(-32);

		// "java" is preferred over "jre"; either name is kept without ".exe" even when only the
		// .exe file exists.
		if (new File(jrePath+"java").exists() || new File(jrePath+"java.exe").exists())
			jrePath += "java";
		else if (new File(jrePath+"jre").exists() || new File(jrePath+"jre.exe").exists())
			jrePath += "jre";
		else
			fail(-33);
		
		if (debug)
			System.out.println("current JVM path : "+jrePath);

		// Class path order is the temp directory, then each extracted name ending in .jar or .zip
		// in any case, then ".". With temp directory /tmp/ and extracted a.jar, b.txt, c.ZIP this
		// gives "/tmp:/tmp/a.jar:/tmp/c.ZIP:." on Unix.
		StringBuffer	classPath = new StringBuffer();
		Enumeration	enumeration = tempFiles.elements();

		classPath.append(file.getAbsoluteFile()+File.pathSeparator);
		while (enumeration.hasMoreElements())	{
			String	fileName = (String)enumeration.nextElement();
			if (fileName.toLowerCase().endsWith(".jar") || fileName.toLowerCase().endsWith(".zip"))
				classPath.append(fileName+File.pathSeparator);
		}
		classPath.append(".");

		if (debug)
			System.out.println("build class path : "+classPath);
			
		try	{
			int			returnCode = 0;
			BufferedReader	reader;
			String			line;
			Process		process;
			Vector		params = new Vector();

			// Arguments are the launcher path, -classpath, the built path, the installer main
			// class and "-i".
			params.add(jrePath);
			params.add("-classpath");
			params.add(classPath.toString());
			params.add("com.ogane.jdrip.Installer");
			params.add("-i");

			String	commandLine[] = new String[params.size()];
			for (int i=0;i<commandLine.length;i++)
				commandLine[i] = (String)params.elementAt(i);

			if (debug)	{
				System.out.print("invoke JVM process :");
				for (int i=0;i<commandLine.length;i++)
					System.out.print(" "+commandLine[i]);
				System.out.println("");
			}

			// exec with an argument array passes each element as one argument, so spaces in paths
			// need no quoting.
			process = Runtime.getRuntime().exec(commandLine);
			reader	= new BufferedReader(new InputStreamReader(process.getInputStream()));

			// The child's standard output is echoed line by line until it closes, before waitFor.
			// Its error stream is read only in debug mode, after the child exits.
			while ((line=reader.readLine())!=null)
				System.out.println(line);

			returnCode  = process.waitFor();
			if (debug)	{
				System.out.println("process rc : "+returnCode);
				reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((line=reader.readLine())!=null)
					System.out.println("[ERROR] "+line);
			}
			// Removes the class file copy only when this run created it.
			if (newClassFileCreated)
				classFileCopy.delete();
			// Exits with the child's return code, which also runs the shutdown hook that deletes
			// the extracted files.
			System.exit(returnCode);
		}
		catch (Exception e)	{
			if (debug)
				e.printStackTrace(System.out);
			fail(-64);
		}
	}

	//*************************************************************
	//	Class File
	//*************************************************************
	public  int			magic;
	public  short			minorVersion;
	public  short			majorVersion;
	public  short			accessFlags;
	public  short			thisClass;
	public  short			superClass;

	/**
	 * Class-level attributes; each Vector holds an Integer constant pool name index at position 0
	 * and the raw byte[] data at position 1.
	 */
	public Vector[]		attributes;

	/**
	 * Mirrors the last result of readClass.
	 */
	public  boolean			loaded;

	/**
	 * Constant pool as parallel arrays indexed by pool index. Index 0 and the slot after each Long
	 * or Double are never filled, and each index sets only the arrays its tag uses.
	 */
	public  int[]			tags;
	public  short[]			refIndex;
	/**
	 * Second reference of two-index constants; -1 for Class, String and MethodType.
	 */
	public  short[]			refIndex2;
	public  String[]		strings;
	public  int[]			ints;
	public  long[]			longs;
	public  float[]			floats;
	public  double[]		doubles;

	public  short[]			interfaces;

	public  short[]			fieldAccess;
	public  short[]			fieldName;
	public  short[]			fieldDescriptor;
	/**
	 * Per-field attribute lists, each element shaped like an entry of attributes; null for a field
	 * with no attributes.
	 */
	public  Vector[]		fieldAttributes;

	public  short[]			methodAccess;
	public  short[]			methodName;
	public  short[]			methodDescriptor;
	/**
	 * Per-method attribute lists, each element shaped like an entry of attributes; null for a
	 * method with no attributes.
	 */
	public Vector[]		methodAttributes;

	/**
	 * Reads the class file sections in their stored order and stops at the first failure. Failures
	 * are a wrong magic number, an interface index outside 1..pool count-1, or a nested read
	 * returning false; when one occurs later sections are not read.
	 */
	private boolean readClass(InputStream inputStream) throws IOException	{
		boolean	returnCode = true;
		DataInputStream	dataInputStream = new DataInputStream(inputStream);
		magic = dataInputStream.readInt();
		if (magic!=0xCAFEBABE)	{
			returnCode =  false;
		}
		else	{
			minorVersion = dataInputStream.readShort();
			majorVersion = dataInputStream.readShort();
			short	counter = dataInputStream.readShort();
			tags = new int[counter];
			refIndex = new short[counter];
			refIndex2 = new short[counter];
			strings = new String[counter];
			ints = new int[counter];
			longs = new long[counter];
			floats = new float[counter];
			doubles = new double[counter];
			// Long and Double constants take two pool slots, hence the extra i++. With counter 5
			// and a Long at index 2, constants are read at 1, 2 and 4.
			for (int i=1;i<tags.length;i++)	{
				if (!readConstant(i, dataInputStream))	{
					returnCode = false;
					break;
				}
				else if (tags[i]==5 || tags[i]==6)	{
					i++;
				}
			}
			if (returnCode)	{
				accessFlags = dataInputStream.readShort();
				thisClass = dataInputStream.readShort();
				superClass = dataInputStream.readShort();
				counter = dataInputStream.readShort();
				if (counter!=0)	{
					interfaces = new short[counter];
					for (int i=0;i<counter;i++)	{
						short	index = dataInputStream.readShort();
						if (index<1 || index>tags.length-1)	{
							returnCode = false;
							break;
						}
						else	{
							interfaces[i] = index;
						}
					}
				}
				if (returnCode)	{
					counter = dataInputStream.readShort();
					if (counter!=0)	{
						fieldAccess = new short[counter];
						fieldName = new short[counter];
						fieldDescriptor = new short[counter];
						fieldAttributes = new Vector[counter];
						for (int i=0;i<counter;i++)	{
							if (!readField(i, dataInputStream))	{
								returnCode = false;
								break;
							}
						}
					}
					if (returnCode)	{
						counter = dataInputStream.readShort();
						if (counter!=0)	{
							methodAccess = new short[counter];
							methodName = new short[counter];
							methodDescriptor = new short[counter];
							methodAttributes = new Vector[counter];
							for (int i=0;i<counter;i++)	{
								if (!readMethod(i, dataInputStream))	{
									returnCode = false;
									break;
								}
							}
						}
						if (returnCode)	{
							counter = dataInputStream.readShort();
							if (counter!=0)	{
								attributes = new Vector[counter];
								for (int i=0;i<counter;i++)	{
									attributes[i] = new Vector();
									if (!readEntry(attributes[i], dataInputStream))	{
										returnCode = false;
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		loaded = returnCode;
		return returnCode;
	}

	/**
	 * Reads the tag byte, then the payload that tag defines into the matching array; a tag not
	 * listed reads nothing after its tag byte.
	 */
	private boolean readConstant(int index, DataInputStream dataInputStream) throws IOException	{
		tags[index] = dataInputStream.readByte();
		switch (tags[index])	{
		case 1:	// CONSTANT_Utf8
		case 2:	// UTF8
			short	length = dataInputStream.readShort();
			byte[]	byteArray = new byte[length];
			for (int i=0;i<length;i++)	{
				byteArray[i] = dataInputStream.readByte();
			}
			strings[index] = new String(byteArray, "UTF-8");
			break;

		case 3:	// CONSTANT_Integer
			ints[index] = dataInputStream.readInt();
			break;

		case 5:	// CONSTANT_Long
			longs[index] = dataInputStream.readLong();
			break;

		case 6:	// CONSTANT_Double
			doubles[index] = dataInputStream.readDouble();
			break;

		case 4:	// CONSTANT_Float
			floats[index] = dataInputStream.readFloat();
			break;

		case 7:	// CONSTANT_Class
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = -1;
			break;

		case 8:	// CONSTANT_String
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = -1;
			break;

		case 9:	// CONSTANT_Fieldref
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = dataInputStream.readShort();
			break;

		case 10:// CONSTANT_Methodref
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = dataInputStream.readShort();
			break;

		case 11:// CONSTANT_InterfaceMethodref
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = dataInputStream.readShort();
			break;

		case 12:// CONSTANT_NameAndType
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = dataInputStream.readShort();
			break;

		case 15:// CONSTANT_MethodHandle
			// MethodHandle stores its one-byte reference kind in refIndex and the referenced index
			// in refIndex2.
			refIndex[index] = dataInputStream.readByte();
			refIndex2[index] = dataInputStream.readShort();
			break;

		case 16:// CONSTANT_MethodType
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = -1;
			break;

		case 17:// CONSTANT_Dynamic
		case 18:// CONSTANT_InvokeDynamic
			refIndex[index] = dataInputStream.readShort();
			refIndex2[index] = dataInputStream.readShort();
			break;
		}
		return true;
	}

	/**
	 * Reads access flags, name and descriptor indexes, then each attribute into its own Vector
	 * through readEntry, returning false on the first entry that fails.
	 */
	public boolean readField(int index, DataInputStream dataInputStream) throws IOException	{
		fieldAccess[index] = dataInputStream.readShort();
		fieldName[index] = dataInputStream.readShort();
		fieldDescriptor[index] = dataInputStream.readShort();
		short	attributeCount = dataInputStream.readShort();
		if (attributeCount!=0)	{
			fieldAttributes[index] = new Vector();
			for (int i=0;i<attributeCount;i++)	{
				Vector	attribute = new Vector();
				fieldAttributes[index].add(attribute);
				if (!readEntry(attribute, dataInputStream))
					return false;
			}
		}
		return true;
	}

	private boolean readMethod(int index, DataInputStream dataInputStream) throws IOException	{
		methodAccess[index] = dataInputStream.readShort();
		methodName[index] = dataInputStream.readShort();
		methodDescriptor[index] = dataInputStream.readShort();
		short	attributeCount = dataInputStream.readShort();
		if (attributeCount!=0)	{
			methodAttributes[index] = new Vector();
			for (int i=0;i<attributeCount;i++)	{
				Vector	attribute = new Vector();
				methodAttributes[index].add(attribute);
				if (!readEntry(attribute, dataInputStream))
					return false;
			}
		}
		return true;
	}

	/**
	 * Reads a two-byte name index, a four-byte length and that many data bytes. read may return
	 * fewer bytes than asked, so the loop continues until the array is full. The
	 * Integer-then-byte[] order is what getAttributeName and getAttributeData rely on.
	 */
	private boolean readEntry(Vector entry, DataInputStream dataInputStream) throws IOException	{
		short	nameIndex = dataInputStream.readShort();

		int	length = dataInputStream.readInt();
		byte[]	byteArray = new byte[length];
		int	byteCount = 0;
		while (byteCount<byteArray.length)	{
			byteCount+=dataInputStream.read(byteArray, byteCount, byteArray.length-byteCount);
		}
		entry.add(new Integer(nameIndex));
		entry.add(byteArray);

		return byteCount==byteArray.length;
	}

	/**
	 * Search cursor for findAttribute; starting at -1 makes the first search begin at attribute 0.
	 * It is never reset.
	 */
	private short	lastFound	= -1;

	/**
	 * Linear scan of class attributes by name, starting after the previous match; returns -1 when
	 * no later attribute matches.
	 */
	private short findAttribute(String attributeName)	{
		for (int i=lastFound+1;i<attributes.length;i++)	{
			if (getAttributeName(i).equals(attributeName))	{
				lastFound = (short)i;
				return (short)i;
			}
		}
		return -1;
	}

	private byte[] getAttributeData(int index)	{
		return (byte[])attributes[index].elementAt(1);
	}

	/**
	 * Resolves the stored name index through the strings array filled by readConstant.
	 */
	private String getAttributeName(int index)	{
		int	refIndex = ((Integer)attributes[index].elementAt(0)).intValue();
		return strings[refIndex];
	}
}
