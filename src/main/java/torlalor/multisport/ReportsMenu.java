/*
 * Builds the Reports menu from every Reports.Kind and runs the chosen report. run checks whether
 * the kind can be produced, builds it, asks for a PDF or Excel target in a save chooser, and fixes
 * the file extension to match the chosen filter. It then writes the file and tries to open it with
 * the desktop; a failed write shows a warning, and a failed open falls back to a message naming
 * the saved path.
 */
package torlalor.multisport;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import torlalor.TorlaLorView;
import torlalor.export.Report;
import torlalor.export.Reports;

/**
 * The Reports menu: one item per report kind.
 */
public final class ReportsMenu
{
	private ReportsMenu()
	{
	}


	public static JMenu create(TorlaLorView view)
	{
		JMenu menu = new JMenu("Reports");
		menu.setName("reportsMenu");

		// Menu items follow the enum order, and each gets the component name report_ plus its
		// constant name.
		for (Reports.Kind kind : Reports.Kind.values())
		{
			JMenuItem item = new JMenuItem(kind.title + "...");
			item.setName("report_" + kind.name());
			item.addActionListener((ActionEvent e) -> run(view, kind));
			menu.add(item);
		}

		return menu;
	}


	static void run(TorlaLorView view, Reports.Kind kind)
	{
		// A non-null result is the reason the report can't be made. It is shown as-is and nothing
		// is built.
		String notReady = Reports.unavailable(kind);
		if (notReady != null)
		{
			JOptionPane.showMessageDialog(view.getFrame(), notReady, kind.title,
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The report is built before the chooser opens, so cancelling the chooser simply drops it.
		Report report = Reports.build(view, kind);

		JFileChooser chooser = new JFileChooser(view.GetLastSheetFolder());
		chooser.setDialogTitle("Save the " + kind.title);

		FileNameExtensionFilter pdf = new FileNameExtensionFilter("PDF (*.pdf)", "pdf");
		FileNameExtensionFilter xlsx = new FileNameExtensionFilter(
			"Excel (*.xlsx)", "xlsx");
		chooser.addChoosableFileFilter(pdf);
		chooser.addChoosableFileFilter(xlsx);
		chooser.setFileFilter(pdf);

		String raceName = view.GetRaceSettings().GetRaceName() == null ? ""
			: view.GetRaceSettings().GetRaceName().replaceAll("[\\\\/:*?\"<>|]", " ").trim();
		chooser.setSelectedFile(new java.io.File((raceName.isEmpty() ? "" : raceName + " ")
			+ kind.title + ".pdf"));

		if (chooser.showSaveDialog(view.getFrame()) != JFileChooser.APPROVE_OPTION)
			return;

		java.io.File target = chooser.getSelectedFile();
		// Typing "results" under the Excel filter gives results.xlsx, and "results.pdf" under the
		// Excel filter also becomes results.xlsx. A name already ending in .xlsx under the PDF
		// filter is kept as typed.
		String extension = chooser.getFileFilter() == xlsx ? ".xlsx" : ".pdf";
		String name = target.getName().toLowerCase();
		if (!name.endsWith(".pdf") && !name.endsWith(".xlsx"))
			target = new java.io.File(target.getParentFile(), target.getName() + extension);
		else if (chooser.getFileFilter() == xlsx && name.endsWith(".pdf"))
			target = new java.io.File(target.getParentFile(),
				target.getName().substring(0, target.getName().length() - 4) + ".xlsx");

		try
		{
			report.write(target);

			try
			{
				// Opening the file has its own try block, so a failed open is never reported as a
				// failed save.
				java.awt.Desktop.getDesktop().open(target);
			}
			catch (Exception openFailed)
			{
				// no desktop opener (or headless): saving already succeeded
				JOptionPane.showMessageDialog(view.getFrame(),
					"Saved " + target.getPath(), kind.title, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (Exception writeFailed)
		{
			// Any exception thrown by write lands here, and the chooser is not reopened.
			JOptionPane.showMessageDialog(view.getFrame(),
				"Couldn't save the report: " + writeFailed.getMessage(),
				kind.title, JOptionPane.WARNING_MESSAGE);
		}
	}
}
