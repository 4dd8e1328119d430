/*
 * Stand-in for the app's story server (the *.php paths of RetrofitApi/RestApi.java), which can't be had here.
 * A small working HTTP server (JDK HttpServer + Gson) on 127.0.0.1 that keeps stories, comments, likes, follows
 * and uploaded images in memory (starting empty) and answers the JSON shapes of the RetrofitApi models.
 * It dispatches on the last path segment, so /myscarystory/x.php and /x.php are the same; images are served back at
 * /images/<name>. Featured: the 10 most-liked stories (newest first among equals); lists are newest first, paged by
 * start_position in pages of 30. Errors answer {"error":true,"message":...}.
 * Run on its own: java -cp <classes>:<gson jar> storyserver.StoryServer [port]   (port 8642 by default)
 */
package storyserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StoryServer {
    static final int PAGE = 30, FEATURED = 10;
    private static final Map<Integer, StoryServer> RUNNING = new HashMap<>();
    private static final Gson GSON = new Gson();

    static class Story { int id, category, likes; String title, text, tags, image, userId; }
    static class Fail extends RuntimeException { Fail(String m) { super(m); } }

    private final HttpServer http;
    private final List<Story> stories = new ArrayList<>();
    private final Map<Integer, List<Map<String, Object>>> comments = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> likes = new HashMap<>();
    private final Map<String, Integer> follows = new LinkedHashMap<>();
    private final Map<String, String[]> images = new HashMap<>();
    private int commentIds, followIds;

    private StoryServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static synchronized StoryServer start(int port) {
        try {
            if (!RUNNING.containsKey(port)) RUNNING.put(port, new StoryServer(port));
            return RUNNING.get(port);
        } catch (IOException e) {
            throw new IllegalStateException("Story server can't listen on port " + port, e);
        }
    }

    public static void main(String[] args) {
        StoryServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Story server stand-in on http://127.0.0.1:" + s.http.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        String[] image;
        synchronized (this) { image = path.startsWith("/images/") ? images.get(path.substring(8)) : null; }
        if (image != null) {
            type = image[0];
            out = image[1].getBytes(ISO_8859_1);
        } else {
            Object answer;
            try {
                Map<String, String> f = fields(ex.getRequestURI().getRawQuery());
                String[] file = readBody(ex, f);
                synchronized (this) { answer = dispatch(path.substring(path.lastIndexOf('/') + 1), f, file); }
                if (answer == null) { code = 404; answer = error("Unknown path " + path); }
            } catch (Fail e) {
                answer = error(e.getMessage());
            }
            out = GSON.toJson(answer).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object dispatch(String name, Map<String, String> f, String[] file) {
        switch (name) {
            case "get-featured.php": {
                List<Story> all = newest(s -> true);
                all.sort((a, b) -> b.likes - a.likes);
                return items(all.subList(0, Math.min(FEATURED, all.size())));
            }
            case "get-latest.php":
                return items(page(newest(s -> true), num(f, "start_position")));
            case "get-stories-by-category.php": {
                int category = num(f, "category");
                return items(page(newest(s -> s.category == category), num(f, "start_position")));
            }
            case "get-followed-stories.php": {
                String uid = req(f, "user_id");
                return items(page(newest(s -> follows.containsKey(uid + "\n" + s.userId)), num(f, "start_position")));
            }
            case "get-story-by-id.php":
                return storyData(story(num(f, "id")), f.get("user_id"));
            case "add-like.php": {
                Story s = story(num(f, "story_id"));
                int amount = num(f, "likes_amount");
                Map<String, Integer> rated = likes.computeIfAbsent(s.id, k -> new LinkedHashMap<>());
                if (rated.containsKey(req(f, "user_id"))) throw new Fail("You have already rated this story");
                rated.put(f.get("user_id"), amount);
                s.likes += amount;
                return map("successful", true);
            }
            case "add-comment.php": {
                Story s = story(num(f, "story_id"));
                comments.computeIfAbsent(s.id, k -> new ArrayList<>())
                        .add(map("id", ++commentIds, "uid", req(f, "uid"), "text", req(f, "text")));
                return ok("Comment added");
            }
            case "get-user-stories.php": {
                String uid = req(f, "user-id");
                List<Object> list = new ArrayList<>();
                for (Story s : newest(s -> uid.equals(s.userId)))
                    list.add(map("id", s.id, "title", s.title, "likes", s.likes, "image", s.image));
                return list;
            }
            case "check-subscription.php":
                return map("subscribed", follows.containsKey(req(f, "from_user") + "\n" + req(f, "to_user")));
            case "follow-user.php": {
                String key = req(f, "from_user") + "\n" + req(f, "to_user");
                if (follows.containsKey(key)) throw new Fail("You already follow this user");
                follows.put(key, ++followIds);
                return ok("Followed");
            }
            case "unfollow-user.php":
                if (follows.remove(req(f, "from_user") + "\n" + req(f, "to_user")) == null)
                    throw new Fail("You don't follow this user");
                return ok("Unfollowed");
            case "get-followers-count.php":
            case "get-followers.php": {
                String uid = req(f, "user_id");
                List<Object> list = new ArrayList<>();
                follows.forEach((key, id) -> {
                    String[] fromTo = key.split("\n", 2);
                    if (fromTo[1].equals(uid)) list.add(map("id", id, "user_id", fromTo[0]));
                });
                return name.equals("get-followers.php") ? list : map("followers", list.size());
            }
            case "get-rated-list.php": {
                String uid = req(f, "user_id");
                List<Object> list = new ArrayList<>();
                for (Story s : newest(s -> likes.getOrDefault(s.id, Collections.emptyMap()).containsKey(uid)))
                    list.add(map("id", s.id, "title", s.title, "image", s.image, "amount", likes.get(s.id).get(uid)));
                return list;
            }
            case "get-received-star.php": {
                String uid = req(f, "user_id");
                List<Object> list = new ArrayList<>();
                for (Story s : newest(s -> uid.equals(s.userId)))
                    likes.getOrDefault(s.id, Collections.emptyMap())
                            .forEach((rater, amount) -> list.add(map("user_id", rater, "title", s.title, "amount", amount)));
                return list;
            }
            case "post-story.php": {
                Story s = new Story();
                s.userId = req(f, "user_id");
                s.title = req(f, "title");
                s.text = req(f, "story_text");
                s.category = num(f, "category");
                s.tags = f.getOrDefault("tags", "");
                s.image = file == null ? null : storeImage(file);
                s.id = stories.size() + 1;
                stories.add(s);
                return ok("Story posted");
            }
            case "update-story.php": {
                Story s = story(num(f, "story_id"));
                if (!req(f, "user_id").equals(s.userId)) throw new Fail("Only the author can edit this story");
                s.text = req(f, "story_text");
                if (file != null) s.image = storeImage(file);
                return ok("Story updated");
            }
            case "post-user-image.php":
                if (file == null) throw new Fail("Missing field: image");
                return map("error", false, "message", "Image uploaded", "image_uri", storeImage(file));
            default:
                return null;
        }
    }

    private Map<String, Object> storyData(Story s, String uid) {
        Map<String, Object> m = map("id", s.id, "title", s.title, "text", s.text, "category", s.category,
                "tags", s.tags, "post_image", s.image, "user_id", s.userId, "likes", s.likes,
                "comments", new ArrayList<>(comments.getOrDefault(s.id, Collections.emptyList())));
        if (uid != null) {
            m.put("rated", likes.getOrDefault(s.id, Collections.emptyMap()).containsKey(uid));
            m.put("follows", follows.containsKey(uid + "\n" + s.userId));
        }
        return m;
    }

    private List<Object> items(List<Story> list) {
        List<Object> out = new ArrayList<>();
        for (Story s : list)
            out.add(map("id", s.id, "category", s.category, "title", s.title, "post_image", s.image,
                    "likes", s.likes, "user_id", s.userId));
        return out;
    }

    private List<Story> newest(Predicate<Story> filter) {
        List<Story> list = new ArrayList<>();
        for (int i = stories.size() - 1; i >= 0; i--) if (filter.test(stories.get(i))) list.add(stories.get(i));
        return list;
    }

    private static List<Story> page(List<Story> list, int start) {
        return list.subList(Math.max(0, Math.min(start, list.size())), Math.max(0, Math.min(start + PAGE, list.size())));
    }

    private Story story(int id) {
        if (id < 1 || id > stories.size()) throw new Fail("Unknown story " + id);
        return stories.get(id - 1);
    }

    private String storeImage(String[] file) {
        String ext = file[0].replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1");
        String name = "img" + (images.size() + 1) + ext;
        images.put(name, new String[]{file[1], file[2]});
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/images/" + name;
    }

    private static Map<String, Object> ok(String message) { return map("error", false, "message", message); }

    private static Map<String, Object> error(String message) { return map("error", true, "message", message); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String req(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail("Missing field: " + key);
        return v;
    }

    private static int num(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(req(f, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Not a number: " + key);
        }
    }

    private static Map<String, String> fields(String raw) {
        Map<String, String> f = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                f.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        return f;
    }

    /** Reads a multipart body into f (string parts as Retrofit's Gson converter writes them: JSON strings or numbers)
     *  and answers the one part that has a filename as {filename, content type, bytes as ISO-8859-1}, or null. */
    private static String[] readBody(HttpExchange ex, Map<String, String> f) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = param(type, "boundary=\"?([^\";]+)");
        if (boundary == null) {
            if (type.startsWith("application/x-www-form-urlencoded")) f.putAll(fields(body));
            return null;
        }
        String[] file = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String filename = param(head, "\\bfilename=\"([^\"]*)\""), name = param(head, "\\bname=\"([^\"]*)\"");
            if (filename != null) {
                String partType = param(head, "(?i)content-type:\\s*([^\\r\\n]+)");
                file = new String[]{filename, partType == null ? "application/octet-stream" : partType, data};
            } else if (name != null) {
                String value = new String(data.getBytes(ISO_8859_1), UTF_8);
                f.put(name, value.startsWith("\"") ? GSON.fromJson(value, String.class) : value);
            }
        }
        return file;
    }

    private static String param(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
