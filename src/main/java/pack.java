import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends one group of files to a class file, in the layout that install reads: a class-level
 * attribute named "/" holding the count of files, one entry attribute per file named by the file,
 * then the files' bytes in data attributes of at most 64000 bytes each.
 */
public class pack	{
	public static void main(String[] args) throws IOException	{
		if (args.length<3)	{
			System.out.println("usage: java pack IN.class OUT.class FILE...");
			System.exit(1);
		}
		byte[]	classBytes = readFile(new File(args[0]));
		DataInputStream	dataInputStream = new DataInputStream(new ByteArrayInputStream(classBytes));
		dataInputStream.skipBytes(8);
		int	poolCount = dataInputStream.readUnsignedShort();
		for (int i=1;i<poolCount;i++)	{
			int	tag = dataInputStream.readUnsignedByte();
			switch (tag)	{
			case 1:	// CONSTANT_Utf8
				dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
				break;

			case 5:	// CONSTANT_Long
			case 6:	// CONSTANT_Double, both take two slots
				dataInputStream.skipBytes(8);
				i++;
				break;

			case 7:	// CONSTANT_Class
			case 8:	// CONSTANT_String
			case 16:// CONSTANT_MethodType
			case 19:// CONSTANT_Module
			case 20:// CONSTANT_Package
				dataInputStream.skipBytes(2);
				break;

			case 15:// CONSTANT_MethodHandle
				dataInputStream.skipBytes(3);
				break;

			case 3:	// CONSTANT_Integer
			case 4:	// CONSTANT_Float
			case 9:	// CONSTANT_Fieldref
			case 10:// CONSTANT_Methodref
			case 11:// CONSTANT_InterfaceMethodref
			case 12:// CONSTANT_NameAndType
			case 17:// CONSTANT_Dynamic
			case 18:// CONSTANT_InvokeDynamic
				dataInputStream.skipBytes(4);
				break;

			default:
				throw new IOException("unknown constant kind "+tag+" in "+args[0]);
			}
		}
		int	poolEnd = classBytes.length-dataInputStream.available();

		// access flags, this class and super class, then the interfaces, fields and methods
		dataInputStream.skipBytes(6);
		dataInputStream.skipBytes(2*dataInputStream.readUnsignedShort());
		for (int k=0;k<2;k++)	{
			int	counter = dataInputStream.readUnsignedShort();
			for (int i=0;i<counter;i++)	{
				dataInputStream.skipBytes(6);
				int	attributeCount = dataInputStream.readUnsignedShort();
				for (int j=0;j<attributeCount;j++)	{
					dataInputStream.skipBytes(2);
					dataInputStream.skipBytes(dataInputStream.readInt());
				}
			}
		}
		int	attributesStart = classBytes.length-dataInputStream.available();
		int	attributeCount = dataInputStream.readUnsignedShort();

		// The new names take the constant pool slots from poolCount on: "/", then one per file.
		int		fileCount = args.length-2;
		byte[][]	files = new byte[fileCount][];
		ByteArrayOutputStream	constants = new ByteArrayOutputStream();
		ByteArrayOutputStream	attributes = new ByteArrayOutputStream();
		DataOutputStream	constantStream = new DataOutputStream(constants);
		DataOutputStream	attributeStream = new DataOutputStream(attributes);
		constantStream.writeByte(1);
		constantStream.writeUTF("/");
		attributeStream.writeShort(poolCount);
		attributeStream.writeInt(2);
		attributeStream.writeShort(fileCount);

		// Entries: the index of the first data attribute relative to "/", and their number.
		int	dataIndex = 1+fileCount;
		for (int i=0;i<fileCount;i++)	{
			File	file = new File(args[2+i]);
			files[i] = readFile(file);
			int	pieces = (files[i].length+63999)/64000;
			constantStream.writeByte(1);
			constantStream.writeUTF(file.getName());
			attributeStream.writeShort(poolCount+1+i);
			attributeStream.writeInt(4);
			attributeStream.writeShort(dataIndex);
			attributeStream.writeShort(pieces);
			dataIndex += pieces;
		}

		// Data attributes carry their file's name too.
		for (int i=0;i<fileCount;i++)	{
			for (int j=0;j<files[i].length;j+=64000)	{
				int	length = Math.min(64000, files[i].length-j);
				attributeStream.writeShort(poolCount+1+i);
				attributeStream.writeInt(length);
				attributeStream.write(files[i], j, length);
			}
		}

		DataOutputStream	outputStream = new DataOutputStream(new FileOutputStream(args[1]));
		outputStream.write(classBytes, 0, 8);
		outputStream.writeShort(poolCount+1+fileCount);
		outputStream.write(classBytes, 10, poolEnd-10);
		constants.writeTo(outputStream);
		outputStream.write(classBytes, poolEnd, attributesStart-poolEnd);
		outputStream.writeShort(attributeCount+dataIndex);
		outputStream.write(classBytes, attributesStart+2, classBytes.length-attributesStart-2);
		attributes.writeTo(outputStream);
		outputStream.close();
	}

	private static byte[] readFile(File file) throws IOException	{
		byte[]	byteArray = new byte[(int)file.length()];
		DataInputStream	dataInputStream = new DataInputStream(new FileInputStream(file));
		dataInputStream.readFully(byteArray);
		dataInputStream.close();
		return byteArray;
	}
}
