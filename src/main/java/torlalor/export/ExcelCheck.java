/*
 * Reports whether Excel appears installed. It checks for the macOS application folder, then for
 * EXCEL.EXE in any Office* folder under the program folders named by three environment variables,
 * in both the plain and root layouts.
 */
package torlalor.export;

import java.io.File;

/** Looks for a Microsoft Excel installation in its usual places (no process is started). */
public final class ExcelCheck
{
	private ExcelCheck() {}

	/** True when Excel is found; never throws. */
	public static boolean installed()
	{
		try
		{
			if (new File("/Applications/Microsoft Excel.app").isDirectory()) return true;
			for (String env : new String[] {"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"})
			{
				String root = System.getenv(env);
				if (root == null) continue;
				// Click-to-Run installs under root\OfficeNN, MSI installs under OfficeNN.
				for (File base : new File[] {new File(root, "Microsoft Office"), new File(root, "Microsoft Office/root")})
				{
					File[] dirs = base.listFiles((d, n) -> n.startsWith("Office"));
					// listFiles gives null when the folder is missing or unreadable.
					if (dirs == null) continue;
					for (File dir : dirs) if (new File(dir, "EXCEL.EXE").isFile()) return true;
				}
			}
		}
		catch (RuntimeException e)
		{
			// e.g. a SecurityException: treated as not installed
		}
		return false;
	}
}
