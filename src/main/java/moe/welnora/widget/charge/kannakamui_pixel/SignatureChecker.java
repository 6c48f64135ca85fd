/*
 * Reports whether the app's own installed package carries one expected signing certificate. It
 * compares the hex text of each signature with a fixed string. Any failure in the lookup or the
 * loop is printed and gives false.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureChecker {
	public static boolean isSignatureValid(Context ctx) {
		boolean valid = false;
		try {
			// GET_SIGNATURES makes the package manager fill in the signatures array that the loop
			// below reads.
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

			// The last signature in the list decides the result
			for (Signature sig : packageInfo.signatures) {
				// toCharsString gives the lowercase hex encoding of the signature bytes, which
				// must match the stored text exactly.
				valid = sig.toCharsString().equals("3082023d308201a6a00302010202045277be5e300d06092a864886f70d01010505003062310b300906035504061302434e310f300d060355040813066d6f6561706b310f300d060355040713066d6f6561706b310f300d060355040a13066d6f6561706b310f300d060355040b13066d6f6561706b310f300d060355040313066d6f6561706b3020170d3133313130343135333335305a180f32303638303830373135333335305a3062310b300906035504061302434e310f300d060355040813066d6f6561706b310f300d060355040713066d6f6561706b310f300d060355040a13066d6f6561706b310f300d060355040b13066d6f6561706b310f300d060355040313066d6f6561706b30819f300d06092a864886f70d010101050003818d0030818902818100acef6f5921019a91af4072a11539d2c1c478b767b7f2f2eadb3f6c4e121b4c0e5fdfcf567b4ab4ae879eb06724d454f9a14574b10a57a5cfdc426a227a98f5b13ff1fbd7327d7ee4fb5504714dd7182f024db2c1cbbfdedbded97d46344a864b96eab2e5620334a6b3294f730e2c72eda2db88f5e32031be09e2972ec0c80db70203010001300d06092a864886f70d01010505000381810095c6d4430725b7e910f3d19390bc252fdb804dd6322bce22737537fa599e6b5d0cfd3ba1e0c2cd156e75291f535b85501c440a8fa2ac8c2ad4ee8ff654479be5af2f03be58aac9fa78064397831a3891a0487017b7e55e83376924ab872d78a250e418dacf3f966f1b4689eccb53eb97e3406326a9b6d671bc5a1665566e9706");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package or any other exception, such as a null signatures array, leaves
			// valid as false.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return valid;
	}
}
