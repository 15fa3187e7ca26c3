// Stand-in for the Kotlin Android Extensions compiler plugin (kotlinx.android.synthetic), which
// cannot run in Kotlin 1.9: it writes the same view accessors from the layouts.
// Stand-in for the removed kotlin-android-extensions "synthetic" view accessors.
// For every res/layout*/NAME.xml it writes Kotlin extension properties into
//   package kotlinx.android.synthetic.main.NAME        (on Activity, support/platform Fragment, Dialog, LayoutContainer)
//   package kotlinx.android.synthetic.main.NAME.view   (on View)
// so that `import kotlinx.android.synthetic.main.NAME.*` keeps compiling. No view cache (plain findViewById).
// usage: java SyntheticGen.java APP_PACKAGE OUT_DIR RES_DIR... [--sources=DIR]
// With --sources (the folder the build compiles), a view class of the app that is not in it yet is
// typed as android.view.View, so that a layout naming it does not break the whole Kotlin build.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

public class SyntheticGen {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] a) throws Exception {
        String pkg = a[0];
        appPackage = pkg;
        for (String arg : a) if (arg.startsWith("--sources=")) sources = Paths.get(arg.substring("--sources=".length()));
        Path out = Paths.get(a[1]);
        Map<String, Map<String, String>> layouts = new TreeMap<>(); // layout -> id -> type
        for (int i = 2; i < a.length; i++) {
            if (a[i].startsWith("--sources=")) continue;
            File res = new File(a[i]);
            File[] dirs = res.listFiles((d, n) -> n.equals("layout") || n.startsWith("layout-"));
            if (dirs == null) continue;
            for (File dir : dirs) {
                File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
                if (files == null) continue;
                for (File f : files) {
                    String name = f.getName().substring(0, f.getName().length() - 4);
                    Map<String, String> ids = layouts.computeIfAbsent(name, k -> new TreeMap<>());
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    collect(dbf.newDocumentBuilder().parse(f).getDocumentElement(), ids);
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : layouts.entrySet()) {
            String layout = e.getKey();
            StringBuilder main = header("kotlinx.android.synthetic.main." + layout, pkg);
            StringBuilder view = header("kotlinx.android.synthetic.main." + layout + ".view", pkg);
            for (Map.Entry<String, String> id : e.getValue().entrySet()) {
                String n = id.getKey(), t = id.getValue(), r = "R.id." + n;
                String p = "`" + n + "`";
                main.append("inline val android.app.Activity.").append(p).append(": ").append(t)
                    .append(" get() = findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
                main.append("inline val android.app.Dialog.").append(p).append(": ").append(t)
                    .append(" get() = findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
                main.append("inline val android.support.v4.app.Fragment.").append(p).append(": ").append(t)
                    .append(" get() = view?.findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
                main.append("inline val android.app.Fragment.").append(p).append(": ").append(t)
                    .append(" get() = view?.findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
                main.append("inline val kotlinx.android.extensions.LayoutContainer.").append(p).append(": ").append(t)
                    .append(" get() = containerView?.findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
                view.append("inline val android.view.View.").append(p).append(": ").append(t)
                    .append(" get() = findViewById<").append(t).append(">(").append(r).append(") as ").append(t).append("\n");
            }
            Path dir = out.resolve("kotlinx/android/synthetic/main/" + layout);
            Files.createDirectories(dir.resolve("view"));
            write(dir.resolve(layout + ".kt"), main.toString());
            write(dir.resolve("view/" + layout + "View.kt"), view.toString());
        }
        System.out.println("SyntheticGen: " + layouts.size() + " layouts -> " + out);
    }

    static String appPackage;
    static Path sources;

    /** False for a class of the app whose source is not among the compiled sources. */
    static boolean compiled(String cls) {
        if (sources == null || !cls.startsWith(appPackage + ".")) return true;
        String path = cls.replace('.', '/');
        return Files.exists(sources.resolve(path + ".java")) || Files.exists(sources.resolve(path + ".kt"));
    }

    static StringBuilder header(String p, String appPkg) {
        return new StringBuilder("@file:Suppress(\"NOTHING_TO_INLINE\", \"UNCHECKED_CAST\", \"PLATFORM_CLASS_MAPPED_TO_KOTLIN\", \"USELESS_CAST\", \"DEPRECATION\")\n")
            .append("package ").append(p).append("\n\nimport ").append(appPkg).append(".R\n\n");
    }

    static void write(Path f, String s) throws IOException {
        if (Files.exists(f) && new String(Files.readAllBytes(f), "UTF-8").equals(s)) return; // keep mtime
        Files.write(f, s.getBytes("UTF-8"));
    }

    static void collect(Element el, Map<String, String> ids) {
        String id = el.getAttributeNS(ANDROID_NS, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            String name = id.substring(id.indexOf('/') + 1);
            String type = type(el);
            if (type != null) {
                String old = ids.get(name);
                ids.put(name, old == null || old.equals(type) ? type : "android.view.View");
            }
        }
        for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) collect((Element) c, ids);
    }

    static String type(Element el) {
        String tag = el.getLocalName() != null ? el.getLocalName() : el.getTagName();
        switch (tag) {
            case "fragment": return null;                 // the real plugin gave a Fragment accessor; not needed here
            case "include": case "merge": return "android.view.View";
            case "view": return el.getAttribute("class").isEmpty() ? "android.view.View" : el.getAttribute("class");
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
        }
        if (tag.contains(".")) return compiled(tag) ? tag : "android.view.View";
        return "android.widget." + tag;
    }
}
