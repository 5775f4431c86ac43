/**
 * A shared table of 37 strings, each null until assigned.
 */
public final class StringTable
{

public static String[] strings 	= new String[37];

}
