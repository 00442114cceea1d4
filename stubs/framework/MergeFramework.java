/*
 * Build tool for the stand-ins of the phone maker's framework (stubs/framework/src). Compiles them
 * against android-all and merges them into android-all's classes: a class android-all lacks is
 * added whole; in a class it has, fields and methods it lacks are added, and methods with a body
 * replace its own, except constructors and placeholders (a body that only throws
 * UnsupportedOperationException, there to let a stub compile). Writes the merged classes to a
 * class folder (compiled against before android-all) and a copy of android-all holding them, which
 * Robolectric runs on.
 *
 * Usage: java -cp asm.jar:asm-tree.jar MergeFramework.java ANDROID_ALL_JAR STUB_SRC CLASSES_OUT JAR_OUT
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public class MergeFramework {
    /**
     * Takes four paths in this order: the android-all jar, the stub source folder, the class
     * output folder and the jar to write; a missing argument ends in
     * ArrayIndexOutOfBoundsException before anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path androidAll = Paths.get(args[0]);
        Path stubSrc = Paths.get(args[1]);
        Path classesOut = Paths.get(args[2]);
        Path jarOut = Paths.get(args[3]);

        Path compiled = Files.createTempDirectory("framework-stubs");
        List<String> sources;
        try (Stream<Path> walk = Files.walk(stubSrc)) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toString)
                    .collect(Collectors.toList());
        }
        // Compiling against android-all lets the stub sources use framework types they do not
        // declare themselves, such as Context or IInterface.
        List<String> javacArgs = new ArrayList<>(List.of("--release", "8", "-nowarn", "-d",
                compiled.toString(), "-cp", androidAll.toString()));
        javacArgs.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // A nonzero result means javac failed; its diagnostics go to System.err because all three
        // streams are null, and nothing is merged or written.
        if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("framework stubs do not compile");
        }

        Map<String, byte[]> merged = new HashMap<>();
        try (ZipFile jar = new ZipFile(androidAll.toFile()); Stream<Path> walk = Files.walk(compiled)) {
            for (Path p : walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                // Gives the jar entry name, for example android/app/ActivityManager.class;
                // backslashes become slashes so the name also matches on Windows. A nested class
                // such as ActivityManager$RunningTaskInfo is its own class file and is looked up
                // and merged on its own.
                String entry = compiled.relativize(p).toString().replace('\\', '/');
                byte[] stub = Files.readAllBytes(p);
                ZipEntry original = jar.getEntry(entry);
                if (original == null) {
                    merged.put(entry, stub);
                } else {
                    try (InputStream in = jar.getInputStream(original)) {
                        merged.put(entry, merge(in.readAllBytes(), stub));
                    }
                }
            }
        }

        // The jar is copied first because the zip file system is opened without a create option
        // and needs an existing file; writing a path inside it then replaces that entry or adds a
        // new one.
        Files.copy(androidAll, jarOut, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jarOut.toUri()), Map.of())) {
            for (Map.Entry<String, byte[]> e : merged.entrySet()) {
                // The same entry name is reused under the class folder, so both outputs hold
                // identical bytes for each merged class.
                Path inClasses = classesOut.resolve(e.getKey());
                Files.createDirectories(inClasses.getParent());
                Files.write(inClasses, e.getValue());
                Files.write(zip.getPath(e.getKey()), e.getValue());
            }
        }
        System.out.println("MergeFramework: " + merged.size() + " classes merged into " + jarOut);
    }

    /**
     * Reads both class files into trees with flags 0, so frames and max stack and locals are kept
     * as compiled; the android-all tree is the one changed and written back.
     */
    static byte[] merge(byte[] originalBytes, byte[] stubBytes) {
        ClassNode original = new ClassNode();
        new ClassReader(originalBytes).accept(original, 0);
        ClassNode stub = new ClassNode();
        new ClassReader(stubBytes).accept(stub, 0);

        for (FieldNode field : stub.fields) {
            // Fields match by name alone, so a stub field whose name exists with another type is
            // dropped and android-all's field stays.
            if (original.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                original.fields.add(field);
            }
        }
        for (MethodNode method : stub.methods) {
            int index = -1;
            for (int i = 0; i < original.methods.size(); i++) {
                MethodNode m = original.methods.get(i);
                if (m.name.equals(method.name) && m.desc.equals(method.desc)) {
                    index = i;
                }
            }
            // A method android-all lacks is appended with the stub's own access flags; for example
            // ActivityManager.getRunningTasks(int, int, IThumbnailReceiver) is added this way.
            if (index < 0) {
                original.methods.add(method);
            } else if (!method.name.startsWith("<") && (method.access & Opcodes.ACC_ABSTRACT) == 0
                    && !isPlaceholder(method)) {
                // The replacing body keeps android-all's access flags; names starting with "<" are
                // constructors and static initializers, which are never replaced, and an abstract
                // stub method has no body to bring.
                method.access = original.methods.get(index).access;
                original.methods.set(index, method);
            }
        }
        // Flags 0 make ASM compute neither frames nor maxima; each method carries the values read
        // from its own class file.
        ClassWriter writer = new ClassWriter(0);
        original.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Labels, line numbers and frames have opcode -1 and are skipped, so the first real
     * instruction decides. "throw new UnsupportedOperationException()" starts with NEW of that
     * class and gives true; "return getRunningTasks(maxNum)" starts with ALOAD and gives false, as
     * does an empty body.
     */
    static boolean isPlaceholder(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions) {
            if (insn.getOpcode() == Opcodes.NEW) {
                return "java/lang/UnsupportedOperationException".equals(((TypeInsnNode) insn).desc);
            }
            if (insn.getOpcode() >= 0) {
                return false;
            }
        }
        return false;
    }
}
