// Android resource step for a plain Maven build: no Gradle, no aapt2, only Debian's aapt v1
// (apt-get install -y aapt android-framework-res), so it runs the same on x86_64 and arm64.
// exec-maven-plugin runs it in generate-sources as
//   java tools/AndroidResources.java key=value ...   (Java 11+ runs a single source file directly)
//
// What it does, in order:
//  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath, in Maven's
//     order) into target/android/aar/NN-name, and extracts classes.jar (+ libs/*.jar) into
//     target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor),
//     because Maven puts no AAR on a class path. Skipped while the AAR list and this file are unchanged.
//  2. copies each AAR's res/ (and the app's src/main/res) to target/android/res/, fixing what
//     aapt v1 rejects: -v30+ folders dropped (the framework is API 29), <macro> expanded,
//     <id name=".."/> rewritten, <dimen>NN%</dimen> rewritten, android: attrs newer than API 29
//     dropped, format="" on android: attrs in a declare-styleable dropped, duplicate styleable attrs
//     dropped, inline <aapt:attr> extracted to files of their own, every @+id declared up front
//     (aapt v1 rejects an @id/x that comes before its @+id/x);
//  3. runs aapt package: app res first, then the AARs in Maven's order (left = higher priority),
//     writes target/android/resources.ap_ (manifest + resources.arsc + res/), R.java of the app;
//  4. writes the R class of every library whose bytecode uses its own R, from aapt's R.txt, keeping
//     the symbols listed in the library's R.txt (as the Android Gradle plugin does); a styleable index
//     that aapt could not produce because its framework attr is too new (ColorStateListItem_android_lStar)
//     is aliased to its app-namespace twin (ColorStateListItem_lStar), else androidx.core throws
//     NoSuchFieldError. rMode=aapt uses aapt --extra-packages instead (full R per library: slower).
//     The project's other packages (extraPackages=a:b) get a copy of the app's R in their package.
//  5. writes com/android/tools/test_config.properties into target/test-classes: Robolectric's
//     build-system API (binary resources mode) reads android_merged_manifest, android_resource_apk
//     and android_custom_package from it.
// Logs and notes: target/android/{aapt-command.txt,aapt.log,preprocess-notes.txt,app-res-notes.txt,r-notes.txt}.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";

  static Map<String, String> opt = new HashMap<>();
  static int maxApi;
  static Set<String> frameworkAttrs;
  static Map<String, String> macros = new HashMap<>();
  static List<String> notes = new ArrayList<>();
  static List<String> rNotes = new ArrayList<>();

  static String opt(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
    return v;
  }

  public static void main(String[] args) throws Exception {
    long t0 = System.currentTimeMillis();
    for (String a : args) {
      int i = a.indexOf('=');
      if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
    }
    Path out = Paths.get(opt("out")).toAbsolutePath();
    Path classes = Paths.get(opt("classes"));
    Path testClasses = Paths.get(opt("testClasses"));
    Path gen = Paths.get(opt("gen"));
    Path manifest = Paths.get(opt("manifest")).toAbsolutePath();
    Path appRes = Paths.get(opt("res"));
    Path appAssets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    Path framework = Paths.get(opt.getOrDefault("framework",
        "/usr/share/android-framework-res/framework-res.apk"));
    maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));
    if (!Files.isRegularFile(framework))
      fail(framework + " is missing: apt-get install -y aapt android-framework-res");

    List<Path> mainAars = readList(Paths.get(opt("aars")));
    List<Path> testAars = readList(Paths.get(opt("testAars")));
    testAars.removeAll(mainAars);

    // ---- 1. unpack AARs (skipped when the list of AARs and this script did not change) ----
    String stamp = digest(mainAars, testAars);
    Path stampFile = out.resolve("aars.stamp");
    boolean upToDate = Files.isRegularFile(stampFile)
        && Files.readString(stampFile).equals(stamp)
        && Files.isRegularFile(classes.resolve(".aar-classes"))
        && Files.isRegularFile(testClasses.resolve(".aar-classes"));
    List<Lib> libs = new ArrayList<>();
    int n = 0;
    for (Path aar : concat(mainAars, testAars)) {
      Lib lib = new Lib();
      lib.aar = aar;
      lib.test = testAars.contains(aar);
      lib.name = String.format("%02d-%s", n++, aar.getFileName().toString().replaceAll("\\.aar$", ""));
      lib.dir = out.resolve("aar").resolve(lib.name);
      libs.add(lib);
    }
    if (!upToDate) {
      deleteTree(out.resolve("aar"));
      deleteTree(out.resolve("res"));
      Files.deleteIfExists(stampFile);
      // classes of a previous AAR set (a dependency was removed or changed): delete what was extracted
      for (Path dir : List.of(classes, testClasses)) {
        Path list = dir.resolve(".aar-classes");
        if (Files.isRegularFile(list))
          for (String f : Files.readAllLines(list)) if (!f.isBlank()) Files.deleteIfExists(dir.resolve(f));
      }
      List<String> mainFiles = new ArrayList<>(), testFiles = new ArrayList<>();
      for (Lib lib : libs) {
        unzip(lib.aar, lib.dir, null, new ArrayList<>());
        Path target = lib.test ? testClasses : classes;
        List<String> record = lib.test ? testFiles : mainFiles;
        Path cj = lib.dir.resolve("classes.jar");
        if (Files.isRegularFile(cj)) unzip(cj, target, "META-INF/MANIFEST.MF", record);
        Path libsDir = lib.dir.resolve("libs");
        if (Files.isDirectory(libsDir))
          try (Stream<Path> s = Files.list(libsDir)) {
            for (Path j : s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList()))
              unzip(j, target, "META-INF/MANIFEST.MF", record);
          }
      }
      Files.createDirectories(classes);
      Files.write(classes.resolve(".aar-classes"), mainFiles);
      Files.createDirectories(testClasses);
      Files.write(testClasses.resolve(".aar-classes"), testFiles);
    }
    for (Lib lib : libs) {
      Path m = lib.dir.resolve("AndroidManifest.xml");
      Matcher mm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
      if (!mm.find()) fail("no package in " + m);
      lib.pkg = mm.group(1);
      Path rtxt = lib.dir.resolve("R.txt");
      lib.hasR = Files.isRegularFile(rtxt) && Files.size(rtxt) > 0;
      lib.res = lib.dir.resolve("res");
      lib.hasRes = Files.isDirectory(lib.res) && countFiles(lib.res) > 0;
      lib.usesR = lib.hasR && referencesOwnR(lib);
    }

    // ---- 2. preprocess library resources for aapt v1 ----
    if (!upToDate) {
      frameworkAttrs = frameworkAttrs(aapt, framework, out.resolve("framework-public-attrs.txt"));
      for (Lib lib : libs) if (lib.hasRes) collectMacros(lib.res);
      resolveMacros();
      for (Lib lib : libs) if (lib.hasRes) preprocess(lib.res, out.resolve("res").resolve(lib.name));
      Files.writeString(out.resolve("preprocess-notes.txt"), String.join("\n", notes) + "\n");
      Files.writeString(stampFile, stamp);
    }

    // ---- 3. aapt package ----
    Path assets = out.resolve("assets");
    deleteTree(assets);
    Files.createDirectories(assets);
    List<Lib> rev = new ArrayList<>(libs);
    Collections.reverse(rev);
    for (Lib lib : rev) // lowest priority first: later copies overwrite, the app's last
      if (Files.isDirectory(lib.dir.resolve("assets"))) copyTree(lib.dir.resolve("assets"), assets);
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);

    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = out.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m",
        "--auto-add-overlay", "--max-res-version", String.valueOf(maxApi),
        "-M", manifest.toString(), "-I", framework.toString(),
        "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", out.toString()));
    Path appResOut = out.resolve("res").resolve("app");
    deleteTree(appResOut);
    if (Files.isDirectory(appRes)) {
      if (frameworkAttrs == null)
        frameworkAttrs = frameworkAttrs(aapt, framework, out.resolve("framework-public-attrs.txt"));
      if (macros.isEmpty() && upToDate) for (Lib lib : libs) if (lib.hasRes) collectMacros(lib.res);
      collectMacros(appRes);
      resolveMacros();
      notes.clear();
      preprocess(appRes, appResOut);
      Files.writeString(out.resolve("app-res-notes.txt"), String.join("\n", notes) + "\n");
      for (String note : notes) // routine rewrites stay in the notes file; report what changes meaning
        if (note.startsWith("dropped")) System.out.println("[android] warning: src/main/res: " + note);
      cmd.add("-S");
      cmd.add(appResOut.toString());
    }
    for (Lib lib : libs)
      if (lib.hasRes) { cmd.add("-S"); cmd.add(out.resolve("res").resolve(lib.name).toString()); }
    if (countFiles(assets) > 0) { cmd.add("-A"); cmd.add(assets.toString()); }
    String appPkg = manifestPackage(manifest);
    // R classes of the libraries. rMode=txt (default): aapt writes R.java for the app only, and this
    // script writes each library's R class from aapt's R.txt, keeping the symbols listed in that
    // library's own R.txt (what the Android Gradle plugin does). rMode=aapt: aapt --extra-packages,
    // which writes the full R (all ~7000 symbols, with javadoc) once per library: same ids, but
    // 48 MB of R.java for 18 libraries here, a clean `mvn test` 17.5 s instead of 11.5 s.
    String rMode = opt.getOrDefault("rMode", "txt");
    LinkedHashSet<String> rPkgs = new LinkedHashSet<>();
    for (Lib lib : libs) if (lib.usesR && !lib.pkg.equals(appPkg)) rPkgs.add(lib.pkg);
    if (rMode.equals("aapt") && !rPkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPkgs)); }
    StringBuilder shown = new StringBuilder(cmd.get(0) + " " + cmd.get(1));
    for (int i = 2; i < cmd.size(); i++)
      shown.append(cmd.get(i).startsWith("-") ? " \\\n  " : " ").append(cmd.get(i));
    Files.writeString(out.resolve("aapt-command.txt"), shown + "\n");
    run(cmd, out.resolve("aapt.log"));

    // ---- 4. library R classes; styleable indices dropped with android:lStar & co ----
    RTable table = RTable.read(out.resolve("R.txt"));
    int missingCount = 0;
    for (Lib lib : libs) {
      if (!rPkgs.contains(lib.pkg)) continue;
      RTable want = RTable.read(lib.dir.resolve("R.txt"));
      Map<String, String> alias = new TreeMap<>();
      List<String> missing = new ArrayList<>();
      for (String key : want.keys()) {
        if (table.has(key)) continue;
        Matcher am = Pattern.compile("styleable (\\w+)_android_(\\w+)").matcher(key);
        String twin = am.matches() ? "styleable " + am.group(1) + "_" + am.group(2) : null;
        if (twin != null && table.has(twin)) alias.put(key, table.value(twin));
        else missing.add(key);
      }
      Path rjava = gen.resolve(lib.pkg.replace('.', '/')).resolve("R.java");
      if (rMode.equals("aapt")) {
        if (!alias.isEmpty()) {
          StringBuilder sb = new StringBuilder();
          alias.forEach((k, v) -> sb.append("    public static final int ").append(k.substring(10)).append(" = ")
              .append(v).append("; // aliased: android attr newer than the framework aapt links against\n"));
          String src = Files.readString(rjava).replaceFirst("public static final class styleable \\{\n",
              "public static final class styleable {\n" + Matcher.quoteReplacement(sb.toString()));
          Files.writeString(rjava, src);
        }
      } else {
        Files.createDirectories(rjava.getParent());
        Files.writeString(rjava, table.javaSource(lib.pkg, want, alias, lib.name));
      }
      missingCount += missing.size();
      if (!missing.isEmpty()) rNotes.add(lib.pkg + ": not produced by aapt (only in dropped -v" + (maxApi + 1)
          + "+ folders, or gone from a newer dependency): " + missing);
      if (!alias.isEmpty()) rNotes.add(lib.pkg + ": aliased " + alias.keySet());
    }

    // ---- 4b. the project's other packages (extraPackages=a:b) read the app's table: its R, their package ----
    Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
    for (String pkg : opt.getOrDefault("extraPackages", "").split(":")) {
      if (pkg.isBlank()) continue;
      Path r = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(r.getParent());
      Files.writeString(r, Files.readString(appR).replace("package " + appPkg + ";", "package " + pkg + ";"));
    }

    // ---- 5. Robolectric's build-system API: com/android/tools/test_config.properties ----
    Path merged = out.resolve("AndroidManifest.xml");
    Files.copy(manifest, merged, StandardCopyOption.REPLACE_EXISTING);
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", merged.toString());
    p.setProperty("android_resource_apk", apk.toString());
    p.setProperty("android_merged_assets", assets.toString()); // not read by Robolectric 4.18 (assets come from the apk)
    p.setProperty("android_custom_package", appPkg);
    StringWriter sw = new StringWriter();
    p.store(sw, null);
    String props = sw.toString().replaceFirst("^#.*\\R", ""); // no date line: same input, same file
    Files.writeString(cfg, "# written by tools/AndroidResources.java\n" + props);
    Files.writeString(out.resolve("r-notes.txt"), String.join("\n", rNotes) + "\n");
    System.out.printf("[android] %d AARs (%d with resources, %d test-only)%s, aapt ok, R classes: app + %d libraries"
        + " (%d library R symbols not produced, see %s), %.1f s%n",
        libs.size(), libs.stream().filter(l -> l.hasRes).count(), testAars.size(),
        upToDate ? " up to date" : " unpacked", rPkgs.size(), missingCount, out.resolve("r-notes.txt"),
        (System.currentTimeMillis() - t0) / 1000.0);
  }

  static class Lib {
    Path aar, dir, res;
    String name, pkg;
    boolean test, hasR, hasRes, usesR;
  }

  // ---------------- resource preprocessing ----------------

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
  static final Pattern ANDROID_ATTR = Pattern.compile("\\sandroid:([A-Za-z0-9_]+)\\s*=");

  static void collectMacros(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f);
        if (!t.contains("<macro")) continue;
        Matcher m = MACRO.matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static void resolveMacros() {
    for (int round = 0; round < 10; round++) {
      boolean changed = false;
      for (Map.Entry<String, String> e : macros.entrySet()) {
        String v = expandMacros(e.getValue());
        if (!v.equals(e.getValue())) { e.setValue(v); changed = true; }
      }
      if (!changed) return;
    }
  }

  static String expandMacros(String t) {
    Matcher m = MACRO_REF.matcher(t);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String v = macros.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
  static final Pattern VALUES_ID = Pattern.compile(
      "<item\\s+(?:type=\"id\"\\s+name=\"([^\"]+)\"|name=\"([^\"]+)\"\\s+type=\"id\")");

  static void preprocess(Path res, Path dest) throws Exception {
    preprocessFiles(res, dest);
    // aapt v1 rejects @id/x before the @+id/x that defines it (aapt2 does not): declare every
    // @+id of this res dir in a values file, so forward references resolve.
    Set<String> ids = new TreeSet<>(), declared = new HashSet<>();
    try (Stream<Path> s = Files.walk(dest)) {
      for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f);
        boolean values = f.getParent().getFileName().toString().startsWith("values");
        Matcher m = (values ? VALUES_ID : NEW_ID).matcher(t);
        while (m.find()) (values ? declared : ids).add(values ? (m.group(1) != null ? m.group(1) : m.group(2)) : m.group(1));
      }
    }
    ids.removeAll(declared);
    if (!ids.isEmpty()) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
      Files.createDirectories(dest.resolve("values"));
      Files.writeString(dest.resolve("values/aapt1_declared_ids.xml"), sb.append("</resources>\n").toString());
      notes.add("declared " + ids.size() + " @+id names up front in " + dest.getFileName() + "/values/aapt1_declared_ids.xml");
    }
  }

  static void preprocessFiles(Path res, Path dest) throws Exception {
    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, Files::isDirectory)) {
      for (Path dir : dirs) {
        String dn = dir.getFileName().toString();
        Matcher vm = VERSION_QUALIFIER.matcher(dn);
        if (vm.find() && Integer.parseInt(vm.group(1)) > maxApi) {
          notes.add("dropped " + res.getParent().getFileName() + "/res/" + dn);
          continue;
        }
        Path out = dest.resolve(dn);
        Files.createDirectories(out);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
          for (Path f : files) {
            String fn = f.getFileName().toString();
            if (!fn.endsWith(".xml")) {
              Files.copy(f, out.resolve(fn), StandardCopyOption.REPLACE_EXISTING);
              continue;
            }
            String text = Files.readString(f);
            String orig = text;
            if (text.contains("@macro/")) {
              text = expandMacros(text);
              notes.add("expanded @macro/ references in " + rel(f));
            }
            if (dn.startsWith("values")) {
              String before = text;
              text = MACRO.matcher(text).replaceAll("");
              text = text.replaceAll("<macro\\s+name=\"[^\"]*\"\\s*/>", "");
              if (!text.equals(before)) notes.add("removed <macro> definitions from " + rel(f));
              // aapt2 syntax <id name="x"/> -> aapt v1 <item type="id" name="x"/>
              before = text;
              text = text.replaceAll("<id(\\s[^>]*?)/>", "<item type=\"id\"$1/>")
                  .replaceAll("<id(\\s[^>]*)>", "<item type=\"id\"$1>").replace("</id>", "</item>");
              if (!text.equals(before)) notes.add("rewrote <id name=../> as <item type=\"id\"> in " + rel(f));
              // <dimen>30%</dimen>: aapt v1 takes a fraction only as <item type="dimen">
              before = text;
              text = text.replaceAll("<dimen(\\s+name=\"[^\"]+\")\\s*>(\\s*-?[0-9.]+%p?\\s*)</dimen>",
                  "<item$1 type=\"dimen\">$2</item>");
              if (!text.equals(before)) notes.add("rewrote <dimen>NN%</dimen> as <item type=\"dimen\"> in " + rel(f));
              if (text.contains("<declare-styleable") || text.contains("\"android:")) {
                Document d = parse(text);
                if (fixValues(d, f)) text = serialize(d);
              }
              Files.writeString(out.resolve(fn), text);
            } else {
              boolean dom = text.contains(AAPT_NS);
              Matcher am = ANDROID_ATTR.matcher(text);
              while (!dom && am.find()) dom = !frameworkAttrs.contains(am.group(1));
              if (dom) {
                Document d = parse(text);
                String type = dn.contains("-") ? dn.substring(0, dn.indexOf('-')) : dn;
                String base = fn.substring(0, fn.length() - 4);
                fixXmlFile(d, out, type, base, f);
                text = serialize(d);
              }
              if (text.equals(orig)) Files.copy(f, out.resolve(fn), StandardCopyOption.REPLACE_EXISTING);
              else Files.writeString(out.resolve(fn), text);
            }
          }
        }
      }
    }
  }

  /** declare-styleable: drop unknown android: attrs and duplicates; style items: drop unknown android: items. */
  static boolean fixValues(Document d, Path f) {
    boolean changed = false;
    NodeList styleables = d.getElementsByTagName("declare-styleable");
    for (int i = 0; i < styleables.getLength(); i++) {
      Element st = (Element) styleables.item(i);
      Set<String> seen = new HashSet<>();
      for (Element a : children(st, "attr")) {
        String name = a.getAttribute("name");
        if (name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) {
          remove(a);
          changed = true;
          notes.add("dropped " + name + " from styleable " + st.getAttribute("name") + " in " + rel(f));
        } else if (!seen.add(name)) {
          remove(a);
          changed = true;
          notes.add("dropped duplicate " + name + " from styleable " + st.getAttribute("name") + " in " + rel(f));
        } else if (name.startsWith("android:") && (a.hasAttribute("format") || a.hasChildNodes())) {
          // aapt2 ignores a format on a framework attr, aapt v1 takes it as a redefinition
          a.removeAttribute("format");
          while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
          changed = true;
          notes.add("dropped format of " + name + " in styleable " + st.getAttribute("name") + " in " + rel(f));
        }
      }
    }
    NodeList styles = d.getElementsByTagName("style");
    for (int i = 0; i < styles.getLength(); i++) {
      Element st = (Element) styles.item(i);
      for (Element it : children(st, "item")) {
        String name = it.getAttribute("name");
        if (name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) {
          remove(it);
          changed = true;
          notes.add("dropped item " + name + " from style " + st.getAttribute("name") + " in " + rel(f));
        }
      }
    }
    return changed;
  }

  /** Layouts, drawables, colors...: extract inline <aapt:attr>, drop android: attributes aapt cannot resolve. */
  static void fixXmlFile(Document d, Path outDir, String type, String base, Path src) throws Exception {
    // attributes unknown to the framework aapt links against
    NodeList all = d.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      NamedNodeMap at = e.getAttributes();
      for (int j = at.getLength() - 1; j >= 0; j--) {
        Attr a = (Attr) at.item(j);
        if (ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkAttrs.contains(a.getLocalName())) {
          notes.add("dropped attribute android:" + a.getLocalName() + " in " + rel(src));
          e.removeAttributeNode(a);
        }
      }
    }
    // inline resources, as aapt2 does: <x><aapt:attr name="android:foo"><child/></aapt:attr></x>
    // -> child written to base__N.xml, <x android:foo="@type/base__N">
    int[] counter = {0};
    extractInline(d, d, outDir, type, base, counter);
  }

  static void extractInline(Document root, Document d, Path outDir, String type, String base, int[] counter)
      throws Exception {
    while (true) {
      NodeList l = d.getElementsByTagNameNS(AAPT_NS, "attr");
      if (l.getLength() == 0) return;
      Element aa = (Element) l.item(0);
      Element parent = (Element) aa.getParentNode();
      String attrName = aa.getAttribute("name");
      Element child = null;
      for (Node c = aa.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof Element) { child = (Element) c; break; }
      parent.removeChild(aa);
      if (child == null) continue;
      String name = base + "__" + counter[0]++;
      Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element nr = (Element) nd.importNode(child, true);
      nd.appendChild(nr);
      // carry the namespace declarations of the outer file
      NamedNodeMap rootAttrs = root.getDocumentElement().getAttributes();
      for (int i = 0; i < rootAttrs.getLength(); i++) {
        Attr a = (Attr) rootAttrs.item(i);
        if (a.getName().startsWith("xmlns") && !nr.hasAttribute(a.getName()))
          nr.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
      }
      notes.add("extracted inline <aapt:attr name=\"" + attrName + "\"> of " + base + ".xml to @" + type + "/" + name);
      extractInline(root, nd, outDir, type, name, counter);
      Files.writeString(outDir.resolve(name + ".xml"), serialize(nd));
      String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
      String ns = prefix == null ? null : parent.lookupNamespaceURI(prefix);
      if (prefix != null && ns == null) ns = root.getDocumentElement().lookupNamespaceURI(prefix);
      parent.setAttributeNS(ns, attrName, "@" + type + "/" + name);
    }
  }

  static List<Element> children(Element e, String tag) {
    List<Element> r = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element && ((Element) c).getTagName().equals(tag)) r.add((Element) c);
    return r;
  }

  static void remove(Node n) {
    Node prev = n.getPreviousSibling();
    if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getTextContent().isBlank())
      n.getParentNode().removeChild(prev);
    n.getParentNode().removeChild(n);
  }

  static Set<String> frameworkAttrs(String aapt, Path framework, Path cache) throws Exception {
    if (!Files.isRegularFile(cache)) {
      Path dump = cache.resolveSibling("framework-dump.txt");
      Files.createDirectories(cache.getParent());
      run(List.of(aapt, "dump", "resources", framework.toString()), dump);
      Pattern p = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+): flags=0x4");
      TreeSet<String> attrs = new TreeSet<>();
      try (BufferedReader r = Files.newBufferedReader(dump)) {
        for (String line; (line = r.readLine()) != null; ) {
          Matcher m = p.matcher(line);
          if (m.find()) attrs.add(m.group(1));
        }
      }
      Files.delete(dump);
      if (attrs.size() < 1000) fail("could not read the public attributes of " + framework);
      Files.write(cache, attrs);
    }
    return new HashSet<>(Files.readAllLines(cache));
  }

  // ---------------- R.txt ----------------

  /** The symbols of an R.txt ("int attr foo 0x7f010000", "int[] styleable Bar { ... }", ...), in file order. */
  static class RTable {
    final LinkedHashMap<String, String[]> rows = new LinkedHashMap<>(); // "type name" -> {javaType, value}

    static RTable read(Path rtxt) throws IOException {
      RTable t = new RTable();
      for (String line : Files.readAllLines(rtxt)) {
        String[] w = line.trim().split("\\s+", 4);
        if (w.length == 4) t.rows.put(w[1] + " " + w[2], new String[] {w[0], w[3]});
      }
      return t;
    }

    Set<String> keys() { return rows.keySet(); }
    boolean has(String key) { return rows.containsKey(key); }
    String value(String key) { return rows.get(key)[1]; }

    /** Java source of an R class holding this table's values for the symbols listed in {@code want}. */
    String javaSource(String pkg, RTable want, Map<String, String> alias, String from) {
      TreeMap<String, StringBuilder> byType = new TreeMap<>();
      for (Map.Entry<String, String[]> e : rows.entrySet()) {
        if (!want.has(e.getKey())) continue;
        String[] tn = e.getKey().split(" ");
        String[] v = e.getValue();
        String value = v[0].equals("int[]") ? v[1].replaceAll("\\s+", " ") : v[1];
        byType.computeIfAbsent(tn[0], k -> new StringBuilder())
            .append("    public static final ").append(v[0]).append(' ').append(tn[1]).append(" = ")
            .append(value).append(";\n");
      }
      alias.forEach((k, v) -> byType.computeIfAbsent("styleable", x -> new StringBuilder())
          .append("    public static final int ").append(k.substring(10)).append(" = ").append(v)
          .append("; // aliased: android attr newer than the framework aapt links against\n"));
      StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidResources.java from aapt's R.txt, ")
          .append("keeping the symbols of ").append(from).append("/R.txt. Do not edit. */\n")
          .append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
      byType.forEach((type, body) -> sb.append("  public static final class ").append(type).append(" {\n")
          .append("    private ").append(type).append("() {}\n").append(body).append("  }\n"));
      return sb.append("}\n").toString();
    }
  }

  /** Does the library's bytecode use its own R class (e.g. androidx/core/R$styleable)? */
  static boolean referencesOwnR(Lib lib) throws IOException {
    byte[] needle = (lib.pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.UTF_8);
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(lib.dir.resolve("classes.jar"))) jars.add(lib.dir.resolve("classes.jar"));
    if (Files.isDirectory(lib.dir.resolve("libs")))
      try (Stream<Path> s = Files.list(lib.dir.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
      }
    for (Path jar : jars)
      try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; )
          if (e.getName().endsWith(".class") && indexOf(in.readAllBytes(), needle) >= 0) return true;
      }
    return false;
  }

  static int indexOf(byte[] hay, byte[] needle) {
    outer:
    for (int i = 0; i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---------------- helpers ----------------

  static Document parse(String text) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  static String serialize(Document d) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(d), new StreamResult(w));
    return w.toString();
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) fail("no package attribute in " + manifest);
    return m.group(1);
  }

  static List<Path> readList(Path f) throws IOException {
    List<Path> r = new ArrayList<>();
    if (!Files.isRegularFile(f)) return r;
    for (String s : Files.readString(f).trim().split(File.pathSeparator))
      if (s.endsWith(".aar")) r.add(Paths.get(s));
    return r;
  }

  static List<Path> concat(List<Path> a, List<Path> b) {
    List<Path> r = new ArrayList<>(a);
    r.addAll(b);
    return r;
  }

  static String digest(List<Path> a, List<Path> b) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    for (Path p : concat(a, b)) md.update((p + "|" + Files.size(p) + "\n").getBytes(StandardCharsets.UTF_8));
    md.update(("test=" + b.size() + " maxApi=" + maxApi).getBytes(StandardCharsets.UTF_8));
    Path self = Paths.get(opt.getOrDefault("self", "tools/AndroidResources.java"));
    if (Files.isRegularFile(self)) md.update(Files.readAllBytes(self));
    return HexFormat.of().formatHex(md.digest());
  }

  static void unzip(Path zip, Path dest, String skip, List<String> record) throws IOException {
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.getName().equals(skip)) continue;
        Path p = root.resolve(e.getName()).normalize();
        if (!p.startsWith(root)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(p);
        } else {
          Files.createDirectories(p.getParent());
          Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
          record.add(e.getName());
        }
      }
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static long countFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return 0;
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).count();
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    Files.walkFileTree(dir, new SimpleFileVisitor<>() {
      @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
        Files.delete(f);
        return FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
        Files.delete(d);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  static String rel(Path f) {
    int n = f.getNameCount();
    return f.subpath(Math.max(0, n - 4), n).toString();
  }

  static void run(List<String> cmd, Path log) throws Exception {
    Files.createDirectories(log.getParent());
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    } catch (IOException e) {
      fail("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
      return;
    }
    int rc = p.waitFor();
    if (rc != 0) {
      List<String> lines = Files.readAllLines(log);
      System.err.println("[android] " + cmd.get(0) + " " + cmd.get(1) + " failed (exit " + rc + "), log " + log + ":");
      lines.stream().limit(60).forEach(l -> System.err.println("  " + l));
      fail(cmd.get(0) + " failed");
    }
  }

  static void fail(String msg) {
    System.err.println("[android] ERROR: " + msg);
    System.exit(1);
  }
}
