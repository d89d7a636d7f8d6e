package com.minevo.newretail.sys.lib;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class GrpcUserService {

    static final Descriptors.Descriptor internal_static_net_devh_boot_grpc_example_GetUserRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_net_devh_boot_grpc_example_GetUserRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_net_devh_boot_grpc_example_GetUserResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_net_devh_boot_grpc_example_GetUserResponse_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        final String[] descriptorData = {
                "\n\u0011GrpcUserDTO.proto\u0012\u001anet.devh.boot.grpc.example\"\u001c\n\u000eGetUserRequest\u0012\n\n\u0002id\u0018\u0001 \u0001(\u0003\"" +
                        "c\n\u000fGetUserResponse\u0012\n\n\u0002id\u0018\u0001 " +
                        "\u0001(\u0003\u0012\u0010\n\busername\u0018\u0002 \u0001(\t\u0012\u0010\n\bpassword\u0018\u0003 \u0001(\t\u0012\u000e\n\u0006mobile\u0018\u0004 \u0001(\t\u0012\u0010\n\brealName\u0018\u0005 \u0001(\t*6\n\u0011EnumAll" +
                        "owingAlias\u0012\b\n\u0004MALE\u0010\u0000\u0012\n\n\u0006FEMALE\u0010\u0001\u0012\u000b\n\u0007UNKNO" +
                        "WN\u0010\u0002" + "2s\n\u000bUserService\u0012d\n\u0007GetById\u0012*.net" +
                        ".devh.boot.grpc.example.GetUserRequest\u001a+.net.devh.boot.grpc.exa" +
                        "mple.GetUserResponse\"\u0000B1\n\u001ccom.minevo.newretail.s" +
                        "ys.libB\u000fGrpcUserServiceP\u0001b\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                GrpcUserService.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{},
                assigner);
        internal_static_net_devh_boot_grpc_example_GetUserRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_net_devh_boot_grpc_example_GetUserRequest_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_net_devh_boot_grpc_example_GetUserRequest_descriptor,
                        new String[]{"Id",});
        internal_static_net_devh_boot_grpc_example_GetUserResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_net_devh_boot_grpc_example_GetUserResponse_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_net_devh_boot_grpc_example_GetUserResponse_descriptor,
                        new String[]{"Id", "Username", "Password", "Mobile", "RealName",});
    }

    private GrpcUserService() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
