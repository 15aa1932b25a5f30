package fr.bridator.jfxnetwork.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import fr.bridator.jfxnetwork.JFXNetworkClient;
import fr.bridator.jfxnetwork.JFXNetworkServer;
import javafx.application.Platform;

/**
 * A console chat: the server's model passes each message to every client's
 * controller, which prints it.
 */
public final class ChatExample {

    /**
     * The interface used by the clients to access the server's model.
     */
    public interface ChatModel {

        /**
         * Sends a message to everyone.
         * 
         * @param author The author of the message.
         * @param text   The text of the message.
         */
        void send(String author, String text);
    }

    /**
     * The interface used by the server to access the clients' controllers.
     */
    public interface ChatView {

        /**
         * Shows a line.
         * 
         * @param line The line to show.
         */
        void show(String line);
    }

    /**
     * The server's model: passes each message to every client.
     */
    public static final class ChatRoom implements ChatModel {

        /**
         * The server holding this model.
         */
        private JFXNetworkServer<ChatView> server;

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.example.ChatExample.ChatModel#send(java.lang.String, java.lang.String)
         */
        @Override
        public void send(String author, String text) {
            server.getController().show(author + ": " + text);
        }
    }

    /**
     * A client's controller: prints each line it gets.
     */
    public static final class ConsoleView implements ChatView {

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.example.ChatExample.ChatView#show(java.lang.String)
         */
        @Override
        public void show(String line) {
            System.out.println(line);
        }
    }

    /**
     * Starts a chat server ({@code server PORT CLIENTS}) or a chat client
     * ({@code client HOST PORT NAME}).
     * 
     * @param args The command line arguments.
     * @throws IOException Signals that an I/O error occurred.
     */
    public static void main(String[] args) throws IOException {
        if (args[0].equals("server")) {
            ChatRoom room = new ChatRoom();
            room.server = new JFXNetworkServer<>(Integer.parseInt(args[1]), room, ChatView.class);
            room.server.start(Integer.parseInt(args[2]), () -> System.out.println("All " + args[2] + " clients are in"));
        } else {
            Platform.startup(() -> {
            });
            JFXNetworkClient client = new JFXNetworkClient(args[1], Integer.parseInt(args[2]), new ConsoleView());
            client.start();
            ChatModel model = client.getModel(ChatModel.class);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                model.send(args[3], line);
            }
            client.close();
            Platform.exit();
        }
    }
}
