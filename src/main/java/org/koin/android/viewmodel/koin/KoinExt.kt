/*
 * Extension functions on Koin that resolve a ViewModel from the root scope, either at once or
 * lazily. The reified overloads turn the type argument into a KClass and pass it to the
 * explicit-class overload. That overload and the ViewModelParameter overload both call
 * rootScope.getViewModel inside onScopeRegistry.
 */
package org.koin.android.viewmodel.koin

import androidx.lifecycle.ViewModel
import kotlin.LazyThreadSafetyMode
import kotlin.reflect.KClass
import org.koin.android.viewmodel.ViewModelOwner
import org.koin.android.viewmodel.ViewModelParameter
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.Koin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Nothing is resolved until the returned Lazy is first read. LazyThreadSafetyMode.NONE does no
 * locking, so that first read should happen on one thread.
 */
inline fun <reified T : ViewModel> Koin.viewModel(
    qualifier: Qualifier? = null,
    noinline owner: () -> ViewModelOwner,
    noinline parameters: (() -> DefinitionParameters)? = null
): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { getViewModel(qualifier, owner, parameters) }

/**
 * Lets callers write getViewModel<MyViewModel>(owner = ...) without passing a class.
 */
inline fun <reified T : ViewModel> Koin.getViewModel(
    qualifier: Qualifier? = null,
    noinline owner: () -> ViewModelOwner,
    noinline parameters: (() -> DefinitionParameters)? = null
): T = getViewModel(qualifier, owner, T::class, parameters)

/**
 * The owner and parameters lambdas are passed on unchanged.
 */
fun <T : ViewModel> Koin.getViewModel(
    qualifier: Qualifier? = null,
    owner: () -> ViewModelOwner,
    clazz: KClass<T>,
    parameters: (() -> DefinitionParameters)? = null
): T = onScopeRegistry { rootScope.getViewModel(qualifier, owner, clazz, parameters) }

fun <T : ViewModel> Koin.getViewModel(viewModelParameters: ViewModelParameter<T>): T =
    onScopeRegistry { rootScope.getViewModel(viewModelParameters) }
