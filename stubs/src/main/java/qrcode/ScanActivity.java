// Stand-in for the QR code scanning screen (a camera scanner; this machine has no camera): the
// code it "sees" is the text typed into its field; OK returns it as "qr_scan_result".
package qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanActivity extends Activity {
    public static final String RESULT = "qr_scan_result";
    public EditText codeText;
    public Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeText = new EditText(this);
        okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT, codeText.getText().toString()));
            finish();
        });
        layout.addView(codeText);
        layout.addView(okButton);
        setContentView(layout);
    }
}
