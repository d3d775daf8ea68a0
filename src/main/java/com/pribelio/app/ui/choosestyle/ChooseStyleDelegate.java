/*
 * Typed to ChooseStyleActivity; it declares nothing, so all behaviour comes from BasePresenter.
 */
package com.pribelio.app.ui.choosestyle;

import unnamed.BasePresenter;

public class ChooseStyleDelegate extends BasePresenter<ChooseStyleActivity> {
}
