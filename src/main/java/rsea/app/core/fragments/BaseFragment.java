package rsea.app.core.fragments;

import androidx.fragment.app.Fragment;

/**
 * 앱 프레그먼트 공통 기반
 */
public class BaseFragment extends Fragment {
}
