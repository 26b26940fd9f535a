// Stand-in: the FenreTo application that the launcher starts, a whole program that is not rebuilt
// here. It shows that it runs: prints its arguments, a plain window when there is a display.
package org.fenreto.startup;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jalvirix.utils.singleapp.InstanceMessageListener;

public class Main {
    public static final InstanceMessageListener PARAMETER_HANDLER = new InstanceMessageListener() {
        @Override
        public void parseMessage(final String[] message) {
            System.out.println("FenreTo got parameters: " + Arrays.toString(message));
        }
    };

    public static void main(final String[] args) {
        System.out.println("FenreTo started: " + Arrays.toString(args));
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final JFrame frame = new JFrame("FenreTo");
                    frame.add(new JLabel("  FenreTo runs  "));
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.pack();
                    frame.setVisible(true);
                }
            });
        }
    }
}
