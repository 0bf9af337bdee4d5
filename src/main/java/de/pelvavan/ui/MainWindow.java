/*
 * Builds the Swing window for a Unitor8 MkII and wires its parts together. The USB session hands
 * each incoming packet to the decoder. The decoder passes every port message to the router's
 * routeRaw, adds decoded events to the monitor table while the Monitor box is ticked, sends System
 * Real Time bytes back out on the broadcast port and logs system messages in hex. Routing rules
 * from the side panel are enabled in the router, and the device check boxes send commands straight
 * to the profile's port. connect and disconnect replace the session held here and in the router,
 * and all table and log updates go through invokeLater.
 */
package de.pelvavan.ui;

import de.pelvavan.config.PortConfig;
import de.pelvavan.device.DeviceCommand;
import de.pelvavan.device.DeviceProfile;
import de.pelvavan.device.WavestationADProfile;
import de.pelvavan.midi.MidiEvent;
import de.pelvavan.midi.UnitorMidiDecoder;
import de.pelvavan.router.MidiRouter;
import de.pelvavan.router.RouteRule;
import de.pelvavan.usb.UnitorUsbSession;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The start: creates the config, router, decoder, USB session and device profile and joins them.
 */
public final class MainWindow extends JFrame {
    /**
     * Loaded once per window, so the labels in the combo boxes, the device panel title and the log
     * show the names file as it was at start.
     */
    private final PortConfig config = PortConfig.load();
    private final JTextArea log = new JTextArea(10, 80);
    /**
     * show appends one row per decoded event in this column order; nothing in this class removes
     * rows, so the table grows while the monitor is on.
     */
    private final DefaultTableModel monitor = new DefaultTableModel(new Object[] {"Port", "Ereignis", "Kanal", "Daten"}, 0);
    private final JCheckBox monitorBox = new JCheckBox("Monitor", true);
    /** Mirrors the check box for the USB reader thread. */
    private volatile boolean monitorEnabled = true;
    private final MidiRouter router = new MidiRouter(this::log);
    /**
     * The five sinks are, in order: raw port messages for routing, decoded events for the table,
     * the monitor switch, real-time bytes and system messages; the last is logged as port label
     * and hex, e.g. "A2 · F0 43 10 F7".
     */
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(
            router::routeRaw, this::show, () -> monitorEnabled, this::forwardRealtime,
            (port, message) -> log(port(port) + " · " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(message)));
    /**
     * Volatile because forwardRealtime reads it from the decoder's callbacks while connect and
     * disconnect replace it on the event thread.
     */
    private volatile UnitorUsbSession session;

    private MainWindow() {
        super("Unitor8 MkII");
        // The decoder reads the switch through its supplier and the volatile field, not through
        // the Swing component.
        monitorBox.addItemListener(e -> monitorEnabled = monitorBox.isSelected());
        log.setEditable(false);

        JButton connect = new JButton("Verbinden");
        JButton disconnect = new JButton("Trennen");
        connect.addActionListener(e -> connect());
        disconnect.addActionListener(e -> disconnect());
        JPanel top = new JPanel();
        top.add(connect);
        top.add(disconnect);
        top.add(monitorBox);

        JPanel side = new JPanel(new GridLayout(2, 1));
        side.add(routingPanel());
        side.add(devicePanel(new WavestationADProfile()));

        add(top, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(monitor)), BorderLayout.CENTER);
        add(side, BorderLayout.EAST);
        add(new JScrollPane(log), BorderLayout.SOUTH);

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            // Connects as soon as the window is shown, so no button press is needed at start.
            @Override public void windowOpened(WindowEvent e) { connect(); }
            // JFrame runs window listeners before EXIT_ON_CLOSE ends the program, so disconnect's
            // patch-mode message is sent and the router closed before exit.
            @Override public void windowClosing(WindowEvent e) { disconnect(); router.close(); }
        });
        pack();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }

    private JPanel routingPanel() {
        // Index 0 of source is "Alle" (any input port), so source index p is port p; target has no
        // such entry and its index is one below the port, hence the +1 below. For example, source
        // A1 (index 1) to target A5 (index 4) gives the rule (1, 5).
        JComboBox<String> source = new JComboBox<>(new String[] {"Alle"});
        JComboBox<String> target = new JComboBox<>();
        for (int p = 1; p <= 64; p++) {
            source.addItem(port(p));
            target.addItem(port(p));
        }
        // The list shows the names of the rules, in the same order.
        List<RouteRule> rules = new ArrayList<>();
        DefaultListModel<String> names = new DefaultListModel<>();
        JList<String> list = new JList<>(names);
        JButton add = new JButton("Hinzufügen");
        JButton remove = new JButton("Entfernen");
        add.addActionListener(e -> {
            RouteRule rule = new RouteRule(source.getSelectedItem() + " → " + target.getSelectedItem(),
                    source.getSelectedIndex(), target.getSelectedIndex() + 1);
            // enable runs even for a rule already listed; the router test enables a rule twice and
            // still gets one copy per message, so only the list needs the check that follows,
            // which uses RouteRule.equals.
            router.enable(rule);
            if (!rules.contains(rule)) {
                rules.add(rule);
                names.addElement(rule.name());
            }
        });
        remove.addActionListener(e -> {
            // rules and names are changed together at the same index, so the selected row maps to
            // its rule; -1 means nothing is selected and removes nothing.
            int index = list.getSelectedIndex();
            if (index >= 0) {
                router.disable(rules.remove(index));
                names.remove(index);
            }
        });
        JPanel choice = new JPanel();
        choice.add(source);
        choice.add(target);
        choice.add(add);
        choice.add(remove);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Routing"));
        panel.add(choice, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    private JPanel devicePanel(DeviceProfile profile) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.setBorder(BorderFactory.createTitledBorder(profile.name() + " · Port " + port(profile.port())));
        for (DeviceCommand command : profile.commands()) {
            JCheckBox box = new JCheckBox(command.label());
            // Ticking sends the command's on message and unticking its off message to the
            // profile's port; the label only names the send in the router's log.
            box.addActionListener(e -> router.sendDirect(profile.port(),
                    box.isSelected() ? command.onMessage() : command.offMessage(), command.label()));
            panel.add(box);
        }
        return panel;
    }

    private void connect() {
        // Reconnecting first detaches the old session from the router and then closes it, so the
        // router stops using it before it is closed.
        if (session != null) {
            router.setSession(null);
            session.close();
            session = null;
        }
        // Reset forgets the port chosen by the last F5 pair, so data from the new session is not
        // credited to a port from the old one.
        decoder.reset();
        UnitorUsbSession next = new UnitorUsbSession(decoder::acceptUsbPacket, this::log);
        try {
            next.open();
        } catch (Exception e) {
            log(e.getMessage());
            next.close();
            return;
        }
        // The session is published only after open succeeds, so forwardRealtime and the router see
        // either no session or an opened one.
        session = next;
        router.setSession(next);
        log("Verbunden mit Unitor8 MkII");
    }

    private void disconnect() {
        // Detaches the router even when no session is held, and before finishToPatchMode, so
        // routed traffic stops before the device is switched to patch mode.
        router.setSession(null);
        if (session == null) return;
        try {
            // A failure to send the patch-mode message is only logged; the session is still closed
            // and cleared.
            session.finishToPatchMode();
        } catch (Exception e) {
            log(e.getMessage());
        }
        session.close();
        session = null;
        log("Getrennt");
    }

    /** Sends each System Real Time byte on to all outputs; send errors are ignored, as in routeRaw. */
    private void forwardRealtime(int value) {
        // Reads the volatile field once, so a disconnect between the check and the send cannot
        // leave a null reference in use.
        UnitorUsbSession current = session;
        if (current == null) return;
        try {
            // The broadcast port goes out as port 0; for example, F8 is written as "F5 00 F8 FF".
            current.sendMidiToBroadcastPort(new byte[] { (byte) value });
        } catch (Exception ignored) {
        }
    }

    private void show(MidiEvent event) {
        SwingUtilities.invokeLater(() -> monitor.addRow(new Object[] {
                port(event.port()), event.event(), event.channel() == 0 ? "" : event.channel(), event.data()}));
    }

    private void log(String line) {
        SwingUtilities.invokeLater(() -> log.append(line + "\n"));
    }

    /** E.g. "D2 Wavestat", or "A1" for a port with no name. */
    private String port(int port) {
        // The short name is added only for occupied ports; blank, null or out-of-range names leave
        // just the PortNames label.
        return config.occupied(port) ? PortNames.label(port) + " " + config.shortName(port) : PortNames.label(port);
    }
}
