// Build-time helper run by exec-maven-plugin as a single-file Java program (java AarRes.java key=value ...).
// 1. copies classes.jar (+ libs/*.jar) of each unpacked AAR into the class output dirs;
// 2. rewrites aapt2-only constructs in AAR res so Debian's aapt (aapt1) accepts them;
// 3. builds a stub "android" package with framework resources newer than the -I framework-res.apk, using their real ids
//    read from android-all (so the resource table points at the right ids at runtime under Robolectric);
// 4. runs aapt package -> resources apk + R.txt (the app's own R is NOT generated into the sources);
// 5. writes an R class per library package (fields from the AAR's R.txt, values from the final table) and compiles them;
// 6. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Runs a fixed sequence of build steps from main: unpack AARs, copy their jars, rewrite library
 * resources, stub missing framework resources, link with aapt2 or aapt, then write and compile
 * library R classes and the test config. All settings live in the static map A. It is filled from
 * DEFAULTS and then from key=value arguments, so arg and direct A reads only work after main has
 * filled it. External tools go through run and runOut, which throw when a tool exits nonzero. When
 * a committed app R.java exists, its literal ids are pinned during the link (a stable-ids file for
 * aapt2, a public.xml res dir for aapt1) and then checked against the linked R.txt. Resources must
 * be rewritten before the framework scan and the link, and R.txt must exist before library R
 * classes are written.
 */
public class AarRes {
  /**
   * Option map shared by every method. Later puts replace earlier ones, so command-line keys
   * override DEFAULTS.
   */
  static final Map<String, String> A = new LinkedHashMap<>();

  // Paths default to Maven's layout (exec-maven-plugin runs in ${basedir}); tools can also come from AAPT, AAPT2, ANDROID_FRAMEWORK_RES.
  static final Map<String, String> DEFAULTS = Map.ofEntries(
      Map.entry("aarDir", "target/aar"), Map.entry("testAarDir", "target/aar-test"), Map.entry("out", "target/android"),
      Map.entry("classes", "target/classes"), Map.entry("testClasses", "target/test-classes"),
      Map.entry("manifest", "src/main/AndroidManifest.xml"), Map.entry("res", "src/main/res"), Map.entry("assets", "src/main/assets"),
      Map.entry("linker", "aapt2"), Map.entry("aapt", env("AAPT", "aapt")), Map.entry("aapt2", env("AAPT2", "aapt2")),
      Map.entry("frameworkRes", env("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")));

  /**
   * An unset and an empty environment variable are treated alike: both return the fallback d.
   */
  static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }

  /**
   * Fails fast, naming the expected key= form, when an option is absent. Callers that accept
   * absence read A directly instead.
   */
  static String arg(String k) { String v = A.get(k); if (v == null) throw new IllegalArgumentException("missing " + k + "="); return v; }

  public static void main(String[] args) throws Exception {
    A.putAll(DEFAULTS);
    // Splits on the first '=' only, so a value may contain '='; for example path=a=b stores key
    // path with value a=b.
    for (String s : args) { int i = s.indexOf('='); A.put(s.substring(0, i), s.substring(i + 1)); }
    if (!A.containsKey("pinFromR")) {   // the committed R class of the app package, if there is one
      // Only runs when no pinFromR argument was given. src/main/java is checked before
      // src/main/kotlin and the first existing R.java wins. arg("package") is required here, so a
      // missing package= fails before any work.
      for (String root : List.of("src/main/java", "src/main/kotlin")) {
        Path r = Path.of(root, arg("package").replace('.', '/'), "R.java");
        if (Files.exists(r)) { A.put("pinFromR", r.toString()); break; }
      }
    }
    long t0 = System.currentTimeMillis();
    Path out = Path.of(arg("out")), classes = Path.of(arg("classes")), testClasses = Path.of(arg("testClasses"));
    // Both unpack targets are wiped and refilled on each run, so AARs removed from the input
    // directory do not linger in the link.
    Path aarDir = unpackAars(Path.of(arg("aarDir")), out.resolve("aar"));
    Path testAarDir = unpackAars(Path.of(arg("testAarDir")), out.resolve("aar-test"));
    // A missing assets option becomes the path "-". Later steps only pass it on when it names a
    // directory.
    Path manifest = Path.of(arg("manifest")), appRes = Path.of(arg("res")), assets = Path.of(A.getOrDefault("assets", "-"));
    String aapt = arg("aapt"), fw = arg("frameworkRes");
    Files.createDirectories(out);

    // ---- 1. libraries: classes + metadata
    List<Path> libs = listDirs(aarDir);
    // Manifest package of each unpacked library, keyed by its directory. Step 5 uses it to place
    // each R.txt symbol in the right R class.
    Map<Path, String> pkgOf = new LinkedHashMap<>();
    for (Path lib : libs) {
      // A library without a package attribute in its manifest stops the build in manifestPackage.
      pkgOf.put(lib, manifestPackage(lib.resolve("AndroidManifest.xml")));
      extractJars(lib, classes);
    }
    // Test AARs only contribute classes; their resources take no part in the link.
    for (Path lib : listDirs(testAarDir)) extractJars(lib, testClasses);

    // ---- 2. rewrite aapt2-only syntax in library resources (idempotent)
    List<Path> libRes = new ArrayList<>();
    // Only libraries that ship a res directory take part in fixing, scanning and linking.
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) libRes.add(lib.resolve("res"));
    // Must run before the framework scan and the link, since both read the rewritten files.
    fixResources(libRes);

    // ---- 3. stub package for framework resources that framework-res.apk lacks
    List<String> ext = missingFrameworkResources(aapt, fw, libRes, appRes);
    List<String> includes = new ArrayList<>(List.of("-I", fw));
    if (!ext.isEmpty()) {
      // androidAll is only required when something is missing, so builds whose references are all
      // covered never need that option.
      Path extApk = buildFrameworkStub(aapt, out.resolve("android-ext"), ext, arg("androidAll"));
      includes.addAll(List.of("-I", extApk.toString()));
    }

    // ---- 4. link: aapt2 (default; any type ids can be pinned) or aapt (aapt1; attr must stay type 0x01)
    Path apk = out.resolve("resources.ap_");
    String rJava = A.get("pinFromR");
    if (arg("linker").equals("aapt2")) {
      String aapt2 = arg("aapt2");
      Path flat = out.resolve("flat");
      Files.createDirectories(flat);
      List<String> link = new ArrayList<>(List.of(aapt2, "link", "-o", apk.toString(), "--manifest", manifest.toString(),
          "--auto-add-overlay", "--warn-manifest-validation", "--output-text-symbols", out.resolve("R.txt").toString()));
      link.addAll(includes);
      for (Path r : libRes) {   // libraries first: with -R the last one wins, so the app goes last
        // Each library's compiled archive is named after its unpacked directory, e.g.
        // aar/mylib/res becomes flat/mylib.zip.
        Path z = flat.resolve(r.getParent().getFileName() + ".zip");
        run(List.of(aapt2, "compile", "--dir", r.toString(), "-o", z.toString()));
        link.addAll(List.of("-R", z.toString()));
      }
      Path appZ = flat.resolve("app.zip");
      run(List.of(aapt2, "compile", "--dir", appRes.toString(), "-o", appZ.toString()));
      link.addAll(List.of("-R", appZ.toString()));
      if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));
      // Stable ids make aapt2 assign the committed R.java values, which the check in step 5 then
      // expects.
      if (rJava != null) link.addAll(List.of("--stable-ids", writeStableIds(Path.of(rJava), arg("package"), out.resolve("stable-ids.txt")).toString()));
      run(link);
    } else {
      // aapt needs a -J directory for its generated R.java. That output lands in scratch and
      // nothing later reads it.
      Path scratch = out.resolve("aapt-r");
      Files.createDirectories(scratch);
      List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
          "-M", manifest.toString()));
      // Goes ahead of the app res, so the pins sit first in the first-wins order.
      if (rJava != null) cmd.addAll(List.of("-S", writePins(Path.of(rJava), out.resolve("pins")).toString()));
      cmd.addAll(List.of("-S", appRes.toString()));
      for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));   // first -S wins: app, then libraries
      if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
      cmd.addAll(includes);
      // Here --output-text-symbols names a directory. Step 5 reads out/R.txt, relying on aapt
      // writing R.txt into it.
      cmd.addAll(List.of("-F", apk.toString(), "-J", scratch.toString(), "--output-text-symbols", out.toString()));
      run(cmd);
    }

    // ---- 5. library R classes
    Map<String, String> full = new HashMap<>();   // "type name" -> full R.txt line
    // R.txt lines look like "int drawable icon 0x7f020000". Splitting into at most four parts
    // keeps an int[] value such as "{ 0x1, 0x2 }" whole in the last part. A later line with the
    // same type and name replaces an earlier one.
    for (String l : Files.readAllLines(out.resolve("R.txt"))) { String[] p = l.split(" ", 4); if (p.length == 4) full.put(p[1] + " " + p[2], l); }
    // Runs before any R class is written, so a mismatch stops the build before compilation.
    if (rJava != null) verifyCommittedR(Path.of(rJava), full);
    // Sorted maps and sets order packages, types and names, so the same inputs always produce the
    // same generated sources.
    Map<String, TreeMap<String, TreeSet<String>>> perPkg = new TreeMap<>(); // pkg -> type -> names
    for (Path lib : libs) {
      Path rtxt = lib.resolve("R.txt");
      if (!Files.exists(rtxt)) continue;
      for (String l : Files.readAllLines(rtxt)) {
        // Only names come from a library R.txt. Its values are ignored because the final table may
        // assign different ids.
        String[] p = l.split(" ", 4); if (p.length < 4) continue;
        // Libraries that share a manifest package merge into one R class, and duplicate names
        // collapse in the set.
        perPkg.computeIfAbsent(pkgOf.get(lib), k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
      }
    }
    String appPkg = arg("package");
    perPkg.remove(appPkg); // never generate the app's own R: the committed one is compiled
    Path rSrc = out.resolve("r-src");
    List<File> srcs = new ArrayList<>();
    int missing = 0;
    for (var e : perPkg.entrySet()) {
      StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n  private R() {}\n");
      for (var te : e.getValue().entrySet()) {
        sb.append("  public static final class ").append(te.getKey()).append(" {\n    private ").append(te.getKey()).append("() {}\n");
        for (String name : te.getValue()) {
          String l = full.get(te.getKey() + " " + name);
          // A symbol the final table lacks is left out of the class and counted, rather than
          // failing the build.
          if (l == null) { missing++; continue; }
          String[] p = l.split(" ", 4);
          // int[] values keep their text as written; scalar values are trimmed, e.g. "0x7f020000 "
          // becomes "0x7f020000".
          sb.append("    public static final ").append(p[0]).append(' ').append(name).append(" = ")
            .append(p[0].equals("int[]") ? p[3] : p[3].trim()).append(";\n");
        }
        sb.append("  }\n");
      }
      sb.append("}\n");
      Path f = rSrc.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString());
      srcs.add(f.toFile());
    }
    if (missing > 0) System.out.println("AarRes: " + missing + " library R.txt symbols are not in the final table (skipped)");
    // Uses the running JDK's compiler. The generated classes go into the main classes dir beside
    // the extracted AAR classes.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      Files.createDirectories(classes);
      // No classpath is passed, which is enough because each generated R holds only constants and
      // nested classes.
      boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"), null,
          fm.getJavaFileObjectsFromFiles(srcs)).call();
      if (!ok) throw new IllegalStateException("compiling library R classes failed");
    }

    // ---- 6. Robolectric build-system API
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Paths are written absolute, so the config does not depend on the test's working directory.
    Files.writeString(cfg, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n");
    System.out.println("AarRes: " + libs.size() + " AARs, " + libRes.size() + " res dirs, " + srcs.size()
        + " library R classes, " + ext.size() + " stub framework resources, " + (System.currentTimeMillis() - t0) + " ms");
  }

  /** Unzips every *.aar in from/ into to/NAME/ (fresh each run). */
  static Path unpackAars(Path from, Path to) throws IOException {
    // Reverse path order lists children before parents, so files are deleted before their
    // directories.
    if (Files.isDirectory(to)) try (Stream<Path> s = Files.walk(to)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    Files.createDirectories(to);
    if (!Files.isDirectory(from)) return to;
    try (Stream<Path> s = Files.list(from)) {
      // Sorted for a stable order. The folder name is the file name minus .aar, e.g. foo.aar
      // unpacks into to/foo.
      for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
        Path d = to.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
          for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            Path t = d.resolve(e.getName()).normalize();
            // Skips directory entries and any entry whose normalized path leaves the target
            // folder, such as ../x. Parent directories are created on demand.
            if (!t.startsWith(d) || e.isDirectory()) continue;
            Files.createDirectories(t.getParent());
            // Copying from the zip stream reads only the current entry's bytes.
            Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    return to;
  }

  /** Every committed R.java int field with a literal id: type -> name -> id (styleable skipped). */
  static Map<String, Map<String, String>> committedIds(Path rJava) throws IOException {
    Map<String, Map<String, String>> m = new TreeMap<>();
    Matcher cls = Pattern.compile("static\\s+final\\s+class\\s+(\\w+)\\s*\\{([^}]*)\\}").matcher(Files.readString(rJava));
    while (cls.find()) {
      // styleable is skipped because its int[] fields do not carry single ids.
      if (cls.group(1).equals("styleable")) continue;
      // Decimal and hex literals are normalized to eight-digit lowercase hex, e.g. 2131034112
      // becomes 0x7f050000. This is the form verifyCommittedR compares against.
      Matcher f = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(cls.group(2));
      while (f.find()) m.computeIfAbsent(cls.group(1), k -> new TreeMap<>()).put(f.group(1), String.format("0x%08x", Long.decode(f.group(2))));
    }
    return m;
  }

  /** aapt2 --stable-ids file pinning every id of the committed R.java. */
  static Path writeStableIds(Path rJava, String pkg, Path file) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Each line reads package:type/name = id. Style names get '_' turned back into '.', e.g. style
    // Theme_App becomes Theme.App, since R.java fields cannot hold dots.
    for (var t : committedIds(rJava).entrySet())
      for (var e : t.getValue().entrySet()) sb.append(pkg).append(':').append(t.getKey()).append('/').append(t.getKey().equals("style") ? e.getKey().replace('_', '.') : e.getKey()).append(" = ").append(e.getValue()).append('\n');
    Files.writeString(file, sb.toString());
    return file;
  }

  /** Fails the build when a committed R.java id is not what the resource table holds. */
  static void verifyCommittedR(Path rJava, Map<String, String> full) throws IOException {
    List<String> bad = new ArrayList<>();
    int n = 0;
    for (var t : committedIds(rJava).entrySet())
      for (var e : t.getValue().entrySet()) {
        n++;
        // The key has the "type name" form of the full map built in main.
        String l = full.get(t.getKey() + " " + e.getKey());
        // Table values are trimmed and lowercased to match the 0x%08x form from committedIds. An
        // absent symbol yields "missing", which never equals an id.
        String have = l == null ? "missing" : l.split(" ", 4)[3].trim().toLowerCase();
        if (!have.equals(e.getValue())) bad.add(t.getKey() + "/" + e.getKey() + " committed " + e.getValue() + " table " + have);
      }
    // All mismatches are collected first, so a single failure lists every one of them.
    if (!bad.isEmpty()) throw new IllegalStateException("committed R.java disagrees with the resource table:\n  " + String.join("\n  ", bad));
    System.out.println("AarRes: all " + n + " committed R ids match the resource table");
  }

  /** res dir with values/public.xml (+ ids.xml) pinning every int field of the committed R.java (styleable skipped). */
  static Path writePins(Path rJava, Path dir) throws IOException {
    String src = Files.readString(rJava);
    StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
    Matcher cls = Pattern.compile("static\\s+final\\s+class\\s+(\\w+)\\s*\\{([^}]*)\\}").matcher(src);
    int n = 0;
    while (cls.find()) {
      String type = cls.group(1);
      if (type.equals("styleable")) continue;
      // The whole attr class is left unpinned unless its body contains the text 0x7f01. A message
      // is printed instead of failing.
      if (type.equals("attr") && !cls.group(2).contains("0x7f01")) { System.out.println("AarRes: aapt1 keeps attr at type 0x01, attr ids not pinned"); continue; }
      // Unlike committedIds, this only matches hex literals, so decimal ids are not pinned here.
      Matcher f = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;").matcher(cls.group(2));
      while (f.find()) {
        pub.append("  <public type=\"").append(type).append("\" name=\"").append(f.group(1)).append("\" id=\"").append(f.group(2)).append("\"/>\n");
        // Every pinned id also gets an id item, so the public declaration names an id resource
        // that exists.
        if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(f.group(1)).append("\"/>\n");
        n++;
      }
    }
    Path values = dir.resolve("values");
    Files.createDirectories(values);
    Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
    // ids.xml is written even when no id is pinned, holding just the resources element.
    Files.writeString(values.resolve("ids.xml"), ids.append("</resources>\n").toString());
    System.out.println("AarRes: pinned " + n + " ids from " + rJava);
    return dir;
  }

  static List<Path> listDirs(Path d) throws IOException {
    if (!Files.isDirectory(d)) return List.of();
    // Returns subdirectories only, sorted, and an empty list when d is not a directory.
    try (Stream<Path> s = Files.list(d)) { return s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
  }

  static String manifestPackage(Path m) throws IOException {
    // Takes the first package="..." anywhere in the manifest text.
    Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
    if (!x.find()) throw new IllegalStateException("no package in " + m);
    return x.group(1);
  }

  static void extractJars(Path lib, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
    if (Files.isDirectory(lib.resolve("libs"))) try (Stream<Path> s = Files.list(lib.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    for (Path jar : jars) {
      try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
          String n = e.getName();
          // Jar manifests, multi-release variants under META-INF/versions and module-info.class
          // are not copied. The output keeps only the base classes and resources.
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/") || n.equals("module-info.class")) continue;
          Path t = dest.resolve(n).normalize();
          if (!t.startsWith(dest)) continue;
          Files.createDirectories(t.getParent());
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static List<Path> xmlFiles(Path res) throws IOException {
    // Walks recursively, so XML in every res subfolder is included, in sorted path order.
    try (Stream<Path> s = Files.walk(res)) { return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
  }

  /**
   * Captures a macro's name and text-only body plus the whitespace after it, so removing a
   * definition leaves no blank gap.
   */
  static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static void fixResources(List<Path> resDirs) throws IOException {
    Map<String, String> macros = new HashMap<>();
    List<Path> files = new ArrayList<>();
    for (Path r : resDirs) files.addAll(xmlFiles(r));
    // This first pass gathers macro definitions from the values* folders of all libraries, so one
    // library may use a macro defined in another. A later duplicate name overwrites an earlier
    // one.
    for (Path f : files) if (f.getParent().getFileName().toString().startsWith("values")) {
      Matcher m = MACRO.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    for (Path f : files) {
      String s = Files.readString(f), t = s;
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (values) {
        t = MACRO.matcher(t).replaceAll("");
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");                     // aapt2 <id/> shorthand
        t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");            // format on android: attr refs
        t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        // A dimen whose body is a number with an optional %p suffix becomes a fraction item. For
        // example, <dimen name="x">50%p</dimen> turns into <item name="x" type="dimen"
        // format="fraction">50%p</item>.
        t = t.replaceAll("<dimen name=\"([^\"]+)\">\\s*([-0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      } else {
        t = t.replace("=\"@id/", "=\"@+id/");                                                                    // forward @id refs
      }
      // Up to five rounds let a macro whose value is itself a macro reference resolve; references
      // left after that stay in the text. An unknown macro name fails the build and names the
      // file.
      for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
        Matcher m = MACRO_REF.matcher(t); StringBuilder sb = new StringBuilder();
        while (m.find()) { String v = macros.get(m.group(1)); if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f); m.appendReplacement(sb, Matcher.quoteReplacement(v)); }
        m.appendTail(sb); t = sb.toString();
      }
      // A file is rewritten only when its text changed, so untouched files keep their timestamps.
      if (!t.equals(s)) Files.writeString(f, t);
    }
  }

  static final Pattern FW_REF = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)|\\?android:(?:attr/)?([A-Za-z0-9_]+)|name=\"android:([A-Za-z0-9_]+)\"|\\sandroid:([A-Za-z0-9_]+)=");

  static List<String> missingFrameworkResources(String aapt, String fw, List<Path> libRes, Path appRes) throws Exception {
    Set<String> refs = new TreeSet<>();
    List<Path> files = new ArrayList<>();
    for (Path r : libRes) files.addAll(xmlFiles(r));
    if (Files.isDirectory(appRes)) files.addAll(xmlFiles(appRes));
    for (Path f : files) {
      Matcher m = FW_REF.matcher(Files.readString(f));
      while (m.find()) {
        if (m.group(1) != null) refs.add(m.group(1) + "/" + m.group(2));
        else refs.add("attr/" + (m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5)));
      }
    }
    Set<String> have = new HashSet<>();
    // Parses aapt's resource dump. Each spec line yields type/name, the same form as the collected
    // references.
    Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)").matcher(runOut(List.of(aapt, "dump", "resources", fw)));
    while (m.find()) have.add(m.group(1));
    List<String> miss = new ArrayList<>();
    // The result comes out sorted because refs is a TreeSet.
    for (String r : refs) if (!have.contains(r)) miss.add(r);
    return miss;
  }

  static Path buildFrameworkStub(String aapt, Path dir, List<String> names, String androidAll) throws Exception {
    Path values = dir.resolve("res/values");
    Files.createDirectories(values);
    StringBuilder res = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
    // The class loader has no parent, so android.R is loaded from the android-all jar and not from
    // this program's classpath.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {Path.of(androidAll).toUri().toURL()}, null)) {
      for (String n : names) {
        String type = n.substring(0, n.indexOf('/')), name = n.substring(n.indexOf('/') + 1);
        int id;
        // Reads the constant without initializing the class. Dotted names map to underscores, e.g.
        // Theme.Foo is looked up as field Theme_Foo.
        try { id = Class.forName("android.R$" + type, false, cl).getField(name.replace('.', '_')).getInt(null); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("android:" + n + " is referenced but is not in " + androidAll); }
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
        switch (type) {
          // Values are placeholders: the public.xml entry carries the real id. Attrs get a broad
          // format set (lStar only float) so varied library usages link.
          case "attr": res.append("  <attr name=\"" + name + "\" format=\"" + (name.equals("lStar") ? "float" : "reference|color|dimension|float|integer|string|boolean|fraction") + "\"/>\n"); break;
          case "color": res.append("  <color name=\"" + name + "\">#ff808080</color>\n"); break;
          case "dimen": res.append("  <dimen name=\"" + name + "\">0dp</dimen>\n"); break;
          case "integer": res.append("  <integer name=\"" + name + "\">0</integer>\n"); break;
          case "bool": res.append("  <bool name=\"" + name + "\">false</bool>\n"); break;
          case "string": res.append("  <string name=\"" + name + "\">" + name + "</string>\n"); break;
          case "style": res.append("  <style name=\"" + name + "\"/>\n"); break;
          case "id": res.append("  <item type=\"id\" name=\"" + name + "\"/>\n"); break;
          case "drawable": res.append("  <drawable name=\"" + name + "\">#00000000</drawable>\n"); break;
          // An unhandled type fails the build instead of producing an incomplete stub.
          default: throw new IllegalStateException("cannot stub android:" + n);
        }
      }
    }
    Files.writeString(values.resolve("values.xml"), res.append("</resources>\n").toString());
    Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
    // The stub manifest names package android, so its entries resolve as android: references
    // beside framework-res.apk.
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = dir.resolve("android-ext.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    return apk;
  }

  // aapt warnings caused by the stub "android" package sharing package id 0x01 with framework-res.apk
  static final Pattern NOISE = Pattern.compile("is beyond type entryCount|entry count inconsistent|Entry identifier 0x[0-9a-f]+ is larger than entry count|Package not found for resource #01");

  static void run(List<String> cmd) throws Exception {
    String o = runOut(cmd);
    // The output holds both stdout and stderr. Blank lines and the known stub warnings are
    // dropped; the rest is echoed with an aapt: prefix.
    for (String l : o.split("\n")) if (!l.isBlank() && !NOISE.matcher(l).find()) System.out.println("aapt: " + l);
  }

  static String runOut(List<String> cmd) throws Exception {
    // stderr is merged into stdout and read to the end before waitFor, so the child cannot stall
    // on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String o = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The message names only the first two command words, e.g. "aapt2 link", followed by the full
    // tool output.
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + o);
    return o;
  }
}
