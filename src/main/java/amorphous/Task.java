/*
 * Runs one shell command on a remote host over SSH using JSch, with key-based login checked
 * against a known-hosts file. All the work happens in the constructor: it connects the session,
 * opens an exec channel, and starts the command. Callers then read the command's output from
 * getStream and can close the session from getSession.
 */
package amorphous;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class Task {

    String id;
    String host;
    Session session = null;
    Channel channel = null;
    InputStream stream;
    String command;

    public Task(String _id, String _host, String _command) throws JSchException, IOException {
        System.out.println("Connecting to " + _host);
        this.id = _id;
        this.host = _host;
        this.command = _command;

        JSch jsch = new JSch();

        jsch.setKnownHosts("/home/jdoe/.ssh/known_hosts");
        jsch.addIdentity("/home/jdoe/.ssh/id_rsa");

        session = jsch.getSession("jdoe", this.host);

        Properties config = new Properties();
        // Host keys are verified against the known_hosts file
        config.put("StrictHostKeyChecking", "yes");
        session.setConfig(config);

        // With StrictHostKeyChecking set to "yes", connect throws JSchException if the host's key
        // is not in the known-hosts file.
        session.connect();
        channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(this.command);

        // The output stream is taken before channel.connect starts the command, so output the
        // command writes straight away is not missed.
        this.stream = channel.getInputStream();
        channel.connect();
        System.out.println("submitted task!");
    }

    public InputStream getStream() {
        return this.stream;
    }

    public String getHost() {
        return this.host;
    }

    public Session getSession() {
        return this.session;
    }
}
