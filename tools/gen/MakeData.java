/**
 * Writes every data file of the game into the folder given (src/main/resources):
 * javac -d target/gen tools/gen/*.java && java -cp target/gen MakeData src/main/resources
 */
public final class MakeData {
    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        new java.io.File(dir).mkdirs();
        // Runs before Menus, which sizes its layouts from .rff files in this folder.
        Art.write(dir);
        Menus.write(dir);
    }
}
