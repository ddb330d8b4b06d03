package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * The androidx transaction that FragmentManager.beginTransaction() returns, with the short names
 * MainActivity uses for add / show / hide / commit.
 */
fun FragmentTransaction.ภฟฟภฟผภผภผ(containerViewId: Int, fragment: Fragment): FragmentTransaction =
    add(containerViewId, fragment)

fun FragmentTransaction.ภพฟพฟผฟผพ(fragment: Fragment): FragmentTransaction = show(fragment)

fun FragmentTransaction.ฟผผฟฟ(fragment: Fragment): FragmentTransaction = hide(fragment)

fun FragmentTransaction.ฟผผผภฟภฟผ(): Int = commit()
