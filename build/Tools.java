// Build helpers, run by build/prepare.sh as a single-file Java program:
//   kae IN OUT     rewrites the kotlin-android-extensions compiler plugin (built for kotlin-compiler-embeddable)
//                  so that the plain kotlin-compiler loads it: org/jetbrains/kotlin/com/intellij -> com/intellij
//   jetify IN OUT  rewrites an AAR built on the old support libraries to androidx, as Gradle's enableJetifier does
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;

public class Tools {
    /**
     * The first argument picks the job: "jetify" runs Jetifier, and any other value runs the class
     * remapping below. IN and OUT are always the second and third arguments.
     */
    public static void main(String[] args) throws Exception {
        File in = new File(args[1]), out = new File(args[2]);
        if (args[0].equals("jetify")) {
            // Builds a processor from Jetifier's bundled default mapping config and transforms the
            // single IN to OUT file pair.
            Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
            p.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
            return;
        }
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // Only names under that prefix change. For example,
                // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and every other name comes back unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Reads the whole current entry; entries that are not classes are copied byte for
                // byte.
                byte[] bytes = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter cw = new ClassWriter(0);
                    // ClassRemapper passes every class name, descriptor and signature through map.
                    // With flags 0 the writer computes no frames or stack sizes, so it never has
                    // to load referenced classes, and the reader's frames are copied with their
                    // names remapped.
                    new ClassReader(bytes).accept(new ClassRemapper(cw, remapper), 0);
                    bytes = cw.toByteArray();
                }
                // A fresh entry keeps only the name, so size, CRC and method are set anew by
                // ZipOutputStream.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(bytes);
            }
        }
    }
}
