/*
 * An in-memory chat backend on the JDK's HttpServer: handle sends each POST to
 * /naturalchat/NAME.php through parseForm and endpoint to one method, which answers with JSON
 * holding response_code and response_message; it serves other paths from the uploaded images or
 * the .wav files in audioDir. All state sits in this instance's maps and lists, and every endpoint
 * call runs inside synchronized(this), so requests from the thread pool are handled one at a time.
 * A direct message is stored as one row for its receiver, while a group message is copied once per
 * member; each copy gets its own row_index but shares the message_id, so deleting one row of a
 * group message removes every copy. The private setting of a direct chat is keyed by pair(), which
 * orders the two ids so both users share the same entry. lastMailedCode returns the code that
 * send_otp last stored for an address, and create_account accepts only that code.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's chat server (the URLs in Constant), which can't be had: a small working
 * replacement on the JDK's HTTP server, keeping everything in memory.
 *
 * Each endpoint NAME.php under /naturalchat/ takes the POST form that the app sends and answers
 * {"response_code": "0" on success else another code, "response_message": text, or a JSON array /
 * object written as a string}. It keeps users, friendships, groups and their members, messages,
 * the private setting of each chat and group, and the uploaded images, served with the audio
 * stickers (the .wav files in stubs/server/audio, plain placeholder tones) at the URLs it names.
 * send_otp "mails" the one-time code by printing it; create_account takes only the code last mailed
 * to that address.
 *
 * Run from the project's root: java stubs/server/chatserver/ChatServer.java [port]
 * then run the app with -Dnaturalchat.server=http://127.0.0.1:PORT
 */
public class ChatServer {

    static class User {
        String user_id, user_code, full_name, email_id, password, fcm_id;
        // friend's user_id -> the name this user gave the friend
        final Map<String, String> friends = new LinkedHashMap<>();
    }

    static class Group {
        String group_id, group_name;
        String save_message = "1";
        final List<String> members = new ArrayList<>();
    }

    static class Message {
        long row_index, message_id;
        String group_id, sender_user_id, receiver_user_id, full_name, message, created_at,
                attachment_url, audio_url, reply_text, reply_from_name, save_message;
        String read_unread = "0";
    }

    private final HttpServer http;
    private final String address;
    private final File audioDir;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> chatSaveMessage = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private long nextRow = 1, nextMessage = 1;

    private ChatServer(int port, File audioDir) throws IOException {
        this.audioDir = audioDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/naturalchat/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one), with the audio stickers of audioDir. */
    public static ChatServer start(int port, File audioDir) throws IOException {
        return new ChatServer(port, audioDir);
    }

    /** The address to give the app as -Dnaturalchat.server. */
    public String address() {
        return address;
    }

    /** The last one-time code mailed to email_id, or null. */
    public synchronized String lastMailedCode(String email_id) {
        return mailbox.get(email_id);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File("stubs/server/audio"));
        System.out.println("Chat server at " + server.address()
                + " (run the app with -Dnaturalchat.server=" + server.address() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/naturalchat/".length());
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.endsWith(".php")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                body = endpoint(path.substring(0, path.length() - 4), form).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = file(path);
            if (body == null) {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                type = path.endsWith(".png") ? "image/png" : "audio/wav";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized byte[] file(String path) throws IOException {
        if (path.startsWith("files/")) {
            return images.get(path.substring("files/".length()));
        }
        if (path.startsWith("audio/")) {
            for (File f : audioFiles()) {
                if (f.getName().equals(path.substring("audio/".length()))) {
                    return Files.readAllBytes(f.toPath());
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String endpoint(String name, Map<String, String> f) {
        switch (name) {
            case "send_otp": return sendOtp(f);
            case "create_account": return createAccount(f);
            case "add_friend": return addFriend(f);
            case "get_chat_list": return getChatList(f);
            case "add_group": return addGroup(f);
            case "insert_group_member": return insertGroupMember(f);
            case "get_chat_list_group": return getChatListGroup(f);
            case "get_member_list": return getMemberList(f);
            case "send_message": return sendMessage(f);
            case "get_chat_messages": return getChatMessages(f);
            case "send_group_message": return sendGroupMessage(f);
            case "get_group_chat_messages": return getGroupChatMessages(f);
            case "get_audio_list": return getAudioList();
            case "get_chat_save_messages": return getChatSaveMessages(f);
            case "set_chat_save_messages": return setChatSaveMessages(f);
            case "group_get_chat_save_messages": return groupGetChatSaveMessages(f);
            case "group_set_chat_save_messages": return groupSetChatSaveMessages(f);
            case "delete_chat_individual_message": return deleteChatIndividualMessage(f);
            case "delete_chat_messages": return deleteChatMessages(f);
            case "set_read": return setRead(f);
            default: return reply("9", "Unknown request " + name);
        }
    }

    // ---- accounts and friends

    private String sendOtp(Map<String, String> f) {
        String email = value(f, "email_id"), otp = value(f, "otp");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply("1", "Please enter a valid email address");
        }
        if (!otp.matches("\\d{6}")) {
            return reply("1", "The one-time code must have 6 digits");
        }
        if (userByEmail(email) != null) {
            return reply("2", "This email address already has an account");
        }
        mailbox.put(email, otp);
        System.out.println("Mail to " + email + ": your one-time code is " + otp);
        return reply("0", "The one-time code was sent to " + email);
    }

    private String createAccount(Map<String, String> f) {
        String full_name = value(f, "full_name"), password = value(f, "password"), email = value(f, "email_id");
        if (full_name.isEmpty() || password.isEmpty() || email.isEmpty()) {
            return reply("1", "Please make sure all the details are correct");
        }
        if (userByEmail(email) != null) {
            return reply("2", "This email address already has an account");
        }
        if (!value(f, "otp").equals(mailbox.get(email))) {
            return reply("3", "The one-time code is not the one sent to " + email);
        }
        User u = new User();
        u.user_id = String.valueOf(users.size() + 1);
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            }
            u.user_code = code.toString();
        } while (userByCode(u.user_code) != null);
        u.full_name = full_name;
        u.password = password;
        u.email_id = email;
        u.fcm_id = value(f, "fcm_id");
        users.put(u.user_id, u);
        return reply("0", json("user_id", u.user_id, "user_code", u.user_code, "profile_pic_url", "",
                "status", "Hey there! I am using NaturalChat"));
    }

    private String addFriend(Map<String, String> f) {
        User u = users.get(value(f, "user_id"));
        String name = value(f, "friends_full_name"), code = value(f, "friends_user_code");
        if (u == null) {
            return reply("1", "Unknown user");
        }
        if (name.isEmpty() || code.isEmpty()) {
            return reply("1", "Please enter your friends full name and login code");
        }
        User friend = userByCode(code);
        if (friend == null) {
            return reply("2", "No user has the login code " + code);
        }
        if (friend == u) {
            return reply("3", "This is your own login code");
        }
        if (u.friends.containsKey(friend.user_id)) {
            return reply("4", name + " is already your friend");
        }
        u.friends.put(friend.user_id, name);
        friend.friends.putIfAbsent(u.user_id, u.full_name);
        return reply("0", name + " was added to your friends");
    }

    private String getChatList(Map<String, String> f) {
        User u = users.get(value(f, "user_id"));
        if (u == null) {
            return reply("1", "Unknown user");
        }
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : u.friends.entrySet()) {
            User friend = users.get(e.getKey());
            rows.add(json("friend_user_id", friend.user_id, "friend_full_name", e.getValue(),
                    "friend_user_code", friend.user_code, "profile_pic_url", "",
                    "save_message", chatSaveMessage.getOrDefault(pair(u.user_id, friend.user_id), "1")));
        }
        return reply("0", array(rows));
    }

    // ---- groups

    private String addGroup(Map<String, String> f) {
        User creator = users.get(value(f, "creator_user_id"));
        String name = value(f, "group_name");
        if (creator == null) {
            return reply("1", "Unknown user");
        }
        if (name.trim().isEmpty()) {
            return reply("1", "Please enter group name");
        }
        Group g = new Group();
        g.group_id = String.valueOf(groups.size() + 1);
        g.group_name = name;
        g.members.add(creator.user_id);
        groups.put(g.group_id, g);
        return reply("0", "Group " + name + " was created");
    }

    private String insertGroupMember(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        String code = value(f, "member_user_code");
        if (g == null) {
            return reply("1", "Unknown group");
        }
        if (value(f, "member_full_name").isEmpty() || code.isEmpty()) {
            return reply("1", "Please enter your friends full name and login code");
        }
        User member = userByCode(code);
        if (member == null) {
            return reply("2", "No user has the login code " + code);
        }
        if (g.members.contains(member.user_id)) {
            return reply("3", member.full_name + " is already a member of " + g.group_name);
        }
        g.members.add(member.user_id);
        return reply("0", member.full_name + " was added to " + g.group_name);
    }

    private String getChatListGroup(Map<String, String> f) {
        String user_id = value(f, "user_id");
        if (!users.containsKey(user_id)) {
            return reply("1", "Unknown user");
        }
        List<String> rows = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.contains(user_id)) {
                rows.add(json("group_id", g.group_id, "group_name", g.group_name, "group_picture_url", ""));
            }
        }
        return reply("0", array(rows));
    }

    private String getMemberList(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        if (g == null) {
            return reply("1", "Unknown group");
        }
        List<String> rows = new ArrayList<>();
        for (String id : g.members) {
            User m = users.get(id);
            rows.add(json("user_id", m.user_id, "full_name", m.full_name, "user_code", m.user_code));
        }
        return reply("0", array(rows));
    }

    // ---- messages

    /** A new message row from the fields both kinds of chat send; null when it has no content. */
    private Message newMessage(Map<String, String> f, String full_name) {
        Message m = new Message();
        m.message_id = nextMessage++;
        m.sender_user_id = value(f, "sender_user_id");
        m.full_name = full_name;
        m.message = value(f, "message");
        m.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        m.reply_text = value(f, "reply_text");
        m.reply_from_name = value(f, "reply_from");
        m.save_message = value(f, "save_message").equals("0") ? "0" : "1";
        m.attachment_url = "";
        m.audio_url = "";
        String image = value(f, "image_string");
        if (!image.isEmpty()) {
            byte[] png;
            try {
                png = Base64.getDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                png = new byte[0];
            }
            if (png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8),
                    new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) {
                throw new IllegalArgumentException("The image is not a PNG");
            }
            String file = m.message_id + ".png";
            images.put(file, png);
            m.attachment_url = address + "/naturalchat/files/" + file;
        }
        String audio_id = value(f, "audio_id");
        if (!audio_id.isEmpty()) {
            List<File> audio = audioFiles();
            int i = audio_id.matches("\\d{1,4}") ? Integer.parseInt(audio_id) - 1 : -1;
            if (i < 0 || i >= audio.size()) {
                throw new IllegalArgumentException("Unknown audio sticker " + audio_id);
            }
            m.audio_url = address + "/naturalchat/audio/" + audio.get(i).getName();
        }
        if (m.message.isEmpty() && m.attachment_url.isEmpty() && m.audio_url.isEmpty()) {
            return null;
        }
        return m;
    }

    private Message copyFor(Message m, String receiver_user_id) {
        Message copy = new Message();
        copy.row_index = nextRow++;
        copy.message_id = m.message_id;
        copy.group_id = m.group_id;
        copy.sender_user_id = m.sender_user_id;
        copy.receiver_user_id = receiver_user_id;
        copy.full_name = m.full_name;
        copy.message = m.message;
        copy.created_at = m.created_at;
        copy.attachment_url = m.attachment_url;
        copy.audio_url = m.audio_url;
        copy.reply_text = m.reply_text;
        copy.reply_from_name = m.reply_from_name;
        copy.save_message = m.save_message;
        copy.read_unread = receiver_user_id.equals(m.sender_user_id) ? "1" : "0";
        messages.add(copy);
        return copy;
    }

    private String sendMessage(Map<String, String> f) {
        User sender = users.get(value(f, "sender_user_id"));
        String receiver = value(f, "receiver_user_id");
        if (sender == null || !users.containsKey(receiver)) {
            return reply("1", "Unknown user");
        }
        Message m;
        try {
            m = newMessage(f, sender.full_name);
        } catch (IllegalArgumentException e) {
            return reply("3", e.getMessage());
        }
        if (m == null) {
            return reply("2", "The message is empty");
        }
        copyFor(m, receiver);
        return reply("0", "Message sent");
    }

    private String getChatMessages(Map<String, String> f) {
        String me = value(f, "sender_user_id"), friend = value(f, "receiver_user_id");
        if (!users.containsKey(me) || !users.containsKey(friend)) {
            return reply("1", "Unknown user");
        }
        List<String> rows = new ArrayList<>();
        for (Message m : messages) {
            if (m.group_id == null && (m.sender_user_id.equals(me) && m.receiver_user_id.equals(friend)
                    || m.sender_user_id.equals(friend) && m.receiver_user_id.equals(me))) {
                rows.add(row(m));
            }
        }
        return reply("0", array(rows));
    }

    private String sendGroupMessage(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        User sender = users.get(value(f, "sender_user_id"));
        if (g == null) {
            return reply("1", "Unknown group");
        }
        if (sender == null || !g.members.contains(sender.user_id)) {
            return reply("2", "You are not a member of this group");
        }
        String name = value(f, "full_name");
        Message m;
        try {
            m = newMessage(f, name.isEmpty() ? sender.full_name : name);
        } catch (IllegalArgumentException e) {
            return reply("3", e.getMessage());
        }
        if (m == null) {
            return reply("4", "The message is empty");
        }
        m.group_id = g.group_id;
        for (String member : g.members) {
            copyFor(m, member);
        }
        return reply("0", "Message sent");
    }

    private String getGroupChatMessages(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        String me = value(f, "receiver_user_id");
        if (g == null) {
            return reply("1", "Unknown group");
        }
        if (!g.members.contains(me)) {
            return reply("2", "You are not a member of this group");
        }
        List<String> rows = new ArrayList<>();
        for (Message m : messages) {
            if (g.group_id.equals(m.group_id) && m.receiver_user_id.equals(me)) {
                rows.add(row(m));
            }
        }
        return reply("0", array(rows));
    }

    private static String row(Message m) {
        return json("row_index", String.valueOf(m.row_index), "message", m.message,
                "sender_user_id", m.sender_user_id, "receiver_user_id", m.receiver_user_id,
                "full_name", m.full_name, "created_at", m.created_at, "attachment_url", m.attachment_url,
                "audio_url", m.audio_url, "save_message", m.save_message, "read_unread", m.read_unread,
                "reply_text", m.reply_text, "reply_from_name", m.reply_from_name);
    }

    private String getAudioList() {
        List<String> rows = new ArrayList<>();
        List<File> audio = audioFiles();
        for (int i = 0; i < audio.size(); i++) {
            String file = audio.get(i).getName();
            String name = file.substring(0, file.lastIndexOf('.'));
            rows.add(json("audio_id", String.valueOf(i + 1),
                    "audio_name", Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    "audio_url", address + "/naturalchat/audio/" + file));
        }
        return reply("0", array(rows));
    }

    private List<File> audioFiles() {
        File[] files = audioDir.listFiles((dir, n) -> n.endsWith(".wav"));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private String deleteChatIndividualMessage(Map<String, String> f) {
        String row_index = value(f, "row_index");
        for (Message m : messages) {
            if (String.valueOf(m.row_index).equals(row_index)) {
                // a group message goes for every member, not only from the sender's own copy
                messages.removeIf(other -> other.message_id == m.message_id);
                return reply("0", "Message deleted");
            }
        }
        return reply("1", "No such message");
    }

    private String deleteChatMessages(Map<String, String> f) {
        List<String> rows = Arrays.asList(value(f, "delete_list").split(","));
        int before = messages.size();
        messages.removeIf(m -> rows.contains(String.valueOf(m.row_index)));
        return reply("0", (before - messages.size()) + " messages deleted");
    }

    private String setRead(Map<String, String> f) {
        List<String> rows = Arrays.asList(value(f, "read_list").split(","));
        for (Message m : messages) {
            if (rows.contains(String.valueOf(m.row_index))) {
                m.read_unread = "1";
            }
        }
        return reply("0", "Messages marked read");
    }

    // ---- private setting of chats and groups ("0": private, "1": messages are kept)

    private String getChatSaveMessages(Map<String, String> f) {
        User friend = userByCode(value(f, "friends_user_code"));
        if (friend == null || !users.containsKey(value(f, "sender_user_id"))) {
            return reply("1", "Unknown user");
        }
        String save = chatSaveMessage.getOrDefault(pair(value(f, "sender_user_id"), friend.user_id), "1");
        return reply("0", array(List.of(json("save_message", save))));
    }

    private String setChatSaveMessages(Map<String, String> f) {
        User friend = users.get(value(f, "friends_user_id"));
        String save = value(f, "save_message");
        if (friend == null || !users.containsKey(value(f, "sender_user_id"))) {
            return reply("1", "Unknown user");
        }
        if (!save.equals("0") && !save.equals("1")) {
            return reply("2", "save_message must be 0 or 1");
        }
        chatSaveMessage.put(pair(value(f, "sender_user_id"), friend.user_id), save);
        return reply("0", save.equals("0") ? "Chat is private now" : "Chat is not private now");
    }

    private String groupGetChatSaveMessages(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        if (g == null) {
            return reply("1", "Unknown group");
        }
        return reply("0", array(List.of(json("save_message", g.save_message))));
    }

    private String groupSetChatSaveMessages(Map<String, String> f) {
        Group g = groups.get(value(f, "group_id"));
        String save = value(f, "save_message");
        if (g == null) {
            return reply("1", "Unknown group");
        }
        if (!save.equals("0") && !save.equals("1")) {
            return reply("2", "save_message must be 0 or 1");
        }
        g.save_message = save;
        return reply("0", save.equals("0") ? "Chat is private now" : "Chat is not private now");
    }

    // ---- helpers

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
    }

    private User userByCode(String code) {
        for (User u : users.values()) {
            if (u.user_code.equalsIgnoreCase(code.trim())) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email_id.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private static String value(Map<String, String> form, String key) {
        return form.getOrDefault(key, "");
    }

    private static String reply(String code, String message) {
        return json("response_code", code, "response_message", message);
    }

    private static String array(List<String> objects) {
        return "[" + String.join(",", objects) + "]";
    }

    /** A JSON object of string values, given as key, value, key, value... */
    static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
