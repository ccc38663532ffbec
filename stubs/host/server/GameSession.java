package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Part of the stand-in game server (runs and tests only): one client connection, its greeting
 * and then its match against the server's own computer player. Replies end with '@'; the client's
 * messages have no terminator, so they are cut by their known forms: 10, 8 and 5:col.
 */
final class GameSession implements Runnable {
    /** Column and row steps of alignments 0-3, as GameEngine.markWinningLine walks them. */
    private static final int[][] STEPS = {{1, 0}, {0, 1}, {1, 1}, {-1, 1}};
    private static final int CLIENT = 1;
    private static final int COMPUTER = 2;

    private final StandInServer server;
    private final Socket socket;
    private final Random random = new Random();
    /** [row][column], row 0 at the top; 0 empty, else CLIENT or COMPUTER. */
    private final int[][] board = new int[6][7];
    private final StringBuilder input = new StringBuilder();
    private OutputStream out;
    private String name;
    private String playerId;
    private int target;
    private int clientWins;
    private int computerWins;
    private boolean clientStartsNext = true;
    private boolean gameRunning;
    private boolean clientTurn;
    private boolean clientPieceFalling;
    private boolean matchOver;

    GameSession(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        boolean playing = false;
        try (Socket s = socket) {
            out = s.getOutputStream();
            InputStream in = s.getInputStream();
            if (!readGreeting(in)) {
                return;
            }
            playing = server.claimMatch();
            if (!playing) {
                send("3");
                return;
            }
            send("0");
            send("4:0:Opponent");
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                input.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                for (String message = nextMessage(); message != null; message = nextMessage()) {
                    handle(message);
                }
                if (matchOver && playing) {
                    server.releaseMatch();
                    playing = false;
                }
            }
        } catch (IOException | InterruptedException | RuntimeException ended) {
            // the client left or the server stopped
        } finally {
            if (playing) {
                server.releaseMatch();
            }
            server.disconnected(socket);
        }
    }

    /** Reads "1:name:0:target" (casual) or "2:name:playerId:target" (ranked). */
    private boolean readGreeting(InputStream in) throws IOException {
        byte[] buffer = new byte[256];
        while (input.chars().filter(c -> c == ':').count() < 3) {
            int n = in.read(buffer);
            if (n == -1) {
                return false;
            }
            input.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        String greeting = input.toString();
        input.setLength(0);
        if (!greeting.startsWith("1:") && !greeting.startsWith("2:")) {
            return false;
        }
        int last = greeting.lastIndexOf(':');
        int third = greeting.lastIndexOf(':', last - 1);
        name = greeting.substring(2, third);
        playerId = greeting.startsWith("2:") ? greeting.substring(third + 1, last) : null;
        target = Integer.parseInt(greeting.substring(last + 1).trim());
        return true;
    }

    /** The next whole message in the input, or null until more arrives; unknown bytes are skipped. */
    private String nextMessage() {
        while (input.length() > 0) {
            char first = input.charAt(0);
            int length = first == '1' ? 2 : first == '5' ? 3 : 1;
            if (input.length() < length) {
                return null;
            }
            String message = input.substring(0, length);
            input.deleteCharAt(0);
            if (message.equals("8") || message.equals("10") || message.matches("5:[0-6]")) {
                input.delete(0, length - 1);
                return message;
            }
        }
        return null;
    }

    private void handle(String message) throws IOException, InterruptedException {
        if (matchOver) {
            return;
        }
        if (message.equals("10") && !gameRunning) {
            if (clientWins >= target || computerWins >= target) {
                send(clientWins >= target ? "6:1" : "6:0");
                matchOver = true;
                return;
            }
            for (int[] row : board) {
                Arrays.fill(row, 0);
            }
            gameRunning = true;
            boolean clientFirst = clientStartsNext;
            clientStartsNext = !clientStartsNext;
            startTurn(clientFirst);
        } else if (message.startsWith("5:") && clientTurn && !clientPieceFalling) {
            clientPieceFalling = drop(message.charAt(2) - '0', CLIENT);
        } else if (message.equals("8") && clientPieceFalling) {
            clientPieceFalling = false;
            afterDrop(CLIENT);
        }
    }

    /** Gives the turn to one side; the computer drops its piece at once, after a short pause. */
    private void startTurn(boolean client) throws IOException, InterruptedException {
        clientTurn = client;
        if (client) {
            send("8:13:30");
            return;
        }
        send("8:0:0");
        Thread.sleep(300);
        int column = chooseColumn();
        send("5:" + column);
        drop(column, COMPUTER);
        afterDrop(COMPUTER);
    }

    /** After a landed piece: a line ends the game (16), so does a full board (17), else the turn passes. */
    private void afterDrop(int side) throws IOException, InterruptedException {
        int[] line = findLine(side);
        if (line != null) {
            gameRunning = false;
            if (side == CLIENT) {
                clientWins++;
                if (playerId != null) {
                    server.addPoint(playerId, name);
                }
            } else {
                computerWins++;
            }
            send("16:" + (side == CLIENT ? 1 : 0) + ":" + line[0] + ":" + line[1] + ":" + line[2]);
        } else if (isFull()) {
            gameRunning = false;
            send("17");
        } else {
            startTurn(side != CLIENT);
        }
    }

    /** A winning column for the computer, else one that blocks the client's win, else any with room. */
    private int chooseColumn() {
        for (int side : new int[] {COMPUTER, CLIENT}) {
            for (int column = 0; column < 7; column++) {
                if (drop(column, side)) {
                    boolean wins = findLine(side) != null;
                    board[topRow(column)][column] = 0;
                    if (wins) {
                        return column;
                    }
                }
            }
        }
        List<Integer> open = new ArrayList<>();
        for (int column = 0; column < 7; column++) {
            if (board[0][column] == 0) {
                open.add(column);
            }
        }
        return open.get(random.nextInt(open.size()));
    }

    private boolean drop(int column, int side) {
        int row = 5;
        while (row >= 0 && board[row][column] != 0) {
            row--;
        }
        if (row >= 0) {
            board[row][column] = side;
        }
        return row >= 0;
    }

    private int topRow(int column) {
        int row = 0;
        while (board[row][column] == 0) {
            row++;
        }
        return row;
    }

    /** {column, row, alignment} of the first cell of a line of four of side, or null. */
    private int[] findLine(int side) {
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 7; column++) {
                for (int alignment = 0; alignment < 4; alignment++) {
                    int count = 0;
                    int c = column;
                    int r = row;
                    while (count < 4 && c >= 0 && c < 7 && r < 6 && board[r][c] == side) {
                        count++;
                        c += STEPS[alignment][0];
                        r += STEPS[alignment][1];
                    }
                    if (count == 4) {
                        return new int[] {column, row, alignment};
                    }
                }
            }
        }
        return null;
    }

    private boolean isFull() {
        for (int column = 0; column < 7; column++) {
            if (board[0][column] == 0) {
                return false;
            }
        }
        return true;
    }

    private void send(String message) throws IOException {
        out.write((message + "@").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
