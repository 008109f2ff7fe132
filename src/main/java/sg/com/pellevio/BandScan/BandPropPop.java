/*
 * Shows a modal dialog for the center frequency, noise floor, span and averaging count. The static
 * fields keep the last accepted entries for CollectSpectrum to read. Until a dialog is accepted,
 * the fields are pre-filled from the CSV file named after the band selected in MainForm plus
 * ".csv". After that, the stored values are shown instead.
 */
package sg.com.pellevio.BandScan;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BandPropPop {
	
	private static JTextField _cf;
	private static JTextField _nf;
	private static JTextField _span;
	
	protected static double CenterFreq = 0.0;
	protected static double NoiseFloor = 0.0;
	protected static double Span = 0.0;
	protected static int NumAvg = 0;
	protected static boolean Changed = false;
	
	public static void Show() {
		
		_cf = new JTextField(5);
		_nf = new JTextField(5);
		_span =  new JTextField(5);
		JTextField avg = new JTextField(5);
		JPanel bpPanel = new JPanel();
		Band band = new Band();
		String bandName = (String) MainForm.bandChoice.getSelectedItem() + ".csv";
		// The file is read on every call, but its values are shown only while Changed is still
		// false.
		band.readInValues(bandName);
		
		bpPanel.setLayout(new MigLayout());
		bpPanel.add(new JLabel("Center Frequency"));
		bpPanel.add(_cf, "align left, wrap");
		bpPanel.add(new JLabel("Noise Floor"));
		bpPanel.add(_nf, "align left, wrap");
		bpPanel.add(new JLabel("Span"));
		bpPanel.add(_span, "align left, wrap");
		bpPanel.add(new JLabel("Number of Avg"));
		
		if (Changed) {
			_cf.setText(Double.toString(CenterFreq));
			_nf.setText(Double.toString(NoiseFloor));
			_span.setText(Double.toString(Span));
			avg.setText(String.valueOf(NumAvg));
		}
		else {
			_cf.setText(String.valueOf(band.Center));
			_nf.setText(String.valueOf(band.NoiseFloor));
			_span.setText(String.valueOf(band.Span));
			avg.setText(String.valueOf(RunParameters.getNumAverages()));
		}
		bpPanel.add(avg, "align left, wrap");
		
		int result = JOptionPane.showConfirmDialog(null, bpPanel, "Band Properties", JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {
			// If a later field fails to parse, NumberFormatException leaves the earlier fields
			// already updated and Changed unset. For example, a bad noise floor entry still
			// overwrites CenterFreq.
			CenterFreq = Double.parseDouble(_cf.getText());
			NoiseFloor = Double.parseDouble(_nf.getText());
			Span = Double.parseDouble(_span.getText());
			NumAvg = Integer.parseInt(avg.getText());
			// Writing back to RunParameters makes the count apply to the next spectrum
			// measurement, which reads getNumAverages.
			RunParameters.setNumAverages(NumAvg);
			Changed = true;
		}
	}
	
}
