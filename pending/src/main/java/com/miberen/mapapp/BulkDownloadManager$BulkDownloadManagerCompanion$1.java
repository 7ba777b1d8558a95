package com.miberen.mapapp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import android.content.Context;

/**
 * The function passed to the companion's SingletonHolder. Each call builds a new
 * BulkDownloadManager from the given Context.
 */
final class BulkDownloadManager$BulkDownloadManagerCompanion$1 extends FunctionReference implements Function1<Context, BulkDownloadManager> {
   public static final BulkDownloadManager$BulkDownloadManagerCompanion$1 INSTANCE = new BulkDownloadManager$BulkDownloadManagerCompanion$1();

   BulkDownloadManager$BulkDownloadManagerCompanion$1() {
      super(1);
   }

   @Override
   public final KDeclarationContainer getOwner() {
      return Reflection.getOrCreateKotlinClass(BulkDownloadManager.class);
   }

   @Override
   public final BulkDownloadManager invoke(Context context) {
      Intrinsics.checkParameterIsNotNull(context, "p1");
      return new BulkDownloadManager(context, null);
   }

   @Override
   public final String getName() {
      return "<init>";
   }

   @Override
   public final String getSignature() {
      return "<init>(Landroid/content/Context;)V";
   }
}
