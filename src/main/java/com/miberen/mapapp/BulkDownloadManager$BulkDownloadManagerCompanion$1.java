/*
 * Supplies the factory function that BulkDownloadManager's companion holder is given. invoke
 * rejects a null Context and builds a new manager from it. getOwner, getName and getSignature
 * describe the function as a reference to that class's single-Context constructor.
 */
package com.miberen.mapapp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import android.content.Context;

final class BulkDownloadManager$BulkDownloadManagerCompanion$1 implements Function1<Context, BulkDownloadManager> {
   public static final BulkDownloadManager$BulkDownloadManagerCompanion$1 INSTANCE = new BulkDownloadManager$BulkDownloadManagerCompanion$1();

   BulkDownloadManager$BulkDownloadManagerCompanion$1() {
   }

   public final KDeclarationContainer getOwner() {
      return Reflection.getOrCreateKotlinClass(BulkDownloadManager.class);
   }

   @Override
   public final BulkDownloadManager invoke(Context context) {
      // A null context fails here, before any database is opened.
      Intrinsics.checkParameterIsNotNull(context, "p1");
      return new BulkDownloadManager(context, null);
   }

   public final String getName() {
      return "<init>";
   }

   public final String getSignature() {
      return "<init>(Landroid/content/Context;)V";
   }
}
