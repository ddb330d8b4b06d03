package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/**
 * First-run consent dialog: agree or disagree, and links to the user agreement and privacy policy.
 * It cannot be cancelled; only the two buttons close it.
 */
class PrivacyDialog(
    context: Activity,
    private val onAgree: () -> Unit,
    private val onDisagree: () -> Unit,
    private val onPolicyClick: () -> Unit,
    private val onAgreementClick: () -> Unit
) : BaseDialog(context) {

    override fun getContentViewId(): Int = R.layout.dialog_privacy

    override fun init() {
        findViewById<TextView>(R.id.tv_privacy_agreement).setOnClickListener { onAgreementClick() }
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener { onPolicyClick() }
        findViewById<TextView>(R.id.tv_privacy_agree).setOnClickListener {
            dismiss()
            onAgree()
        }
        findViewById<TextView>(R.id.tv_privacy_disagree).setOnClickListener {
            dismiss()
            onDisagree()
        }
    }

    override fun setWidthScale(): Float = 0.8f
}
