/*
 * Encrypts SRC to DEST with KEY when the first argument is exactly enc, otherwise decrypts, then
 * prints the code and exits 1 on -1.
 */
import com.dorberel.des.FileDES;

public class FileDESExample {
	public static void main(String[] args) {
		if (args.length != 4) {
			System.err.println("java -cp target/classes example/FileDESExample.java enc|dec SRC DEST KEY");
			System.exit(1);
		}
		int ret = new FileDES().excuteDES(args[1], args[2], args[3], args[0].equals("enc"));
		System.out.println(ret);
		if (ret == -1) {
			System.exit(1);
		}
	}
}
